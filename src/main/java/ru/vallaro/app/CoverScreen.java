/*
 * Full-screen overlay placed over the activity's content that covers the web page while it loads
 * or when it cannot be shown, with a pulsing dot, a wordmark, two text lines and a retry button.
 * All changes go through show(), which records the current state, cancels the pending slow-load
 * timer, and either fades the overlay out or makes it visible and arranges the views for that
 * state. Entering LOADING arms a 10-second timer whose callback swaps in a slow-connection message
 * and the retry button, but only if the state is still LOADING by then. The state field is shared
 * by show(), that timer and the fade-out end action. All work runs on the main thread, so calls
 * must come from it.
 */
package ru.vallaro.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class CoverScreen {
	/**
	 * HIDDEN fades the overlay out; LOADING shows only the pulsing dot and wordmark; OFFLINE and
	 * FAILED show a still dot, a message and the retry button.
	 */
	enum State { HIDDEN, LOADING, OFFLINE, FAILED }

	/**
	 * Time spent in LOADING before suggestRetry runs. Every show() call removes the pending
	 * callback first, so re-entering LOADING restarts the full 10 s.
	 */
	private static final long SLOW_AFTER_MS = 10_000;
	private static final int HOT = Color.parseColor("#FF4A1C");

	private final Activity activity;
	/**
	 * Bound to the main looper so the delayed callback can touch the views directly.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final FrameLayout root;
	private final View dot;
	private final ImageView wordmark;
	private final TextView title;
	private final TextView text;
	private final TextView button;
	private final ObjectAnimator pulse;
	private State state = State.HIDDEN;
	// Offers a retry when loading takes too long
	private final Runnable slow = this::suggestRetry;

	CoverScreen(Activity activity, boolean dark, Runnable retry) {
		this.activity = activity;
		root = new FrameLayout(activity);
		// A clickable root consumes touches, so taps do not reach the web content underneath while
		// the cover is shown.
		root.setClickable(true);
		root.setVisibility(View.GONE);
		root.setElevation(dp(10));

		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER_HORIZONTAL);
		column.setPadding(dp(32), dp(24), dp(32), dp(24));

		dot = new View(activity);
		GradientDrawable round = new GradientDrawable();
		round.setShape(GradientDrawable.OVAL);
		round.setColor(HOT);
		dot.setBackground(round);
		column.addView(dot, box(dp(56), dp(56), 0));

		wordmark = new ImageView(activity);
		wordmark.setContentDescription("ТОЧКА");
		column.addView(wordmark, box(dp(172), dp(36), dp(20)));
		title = label(20, true);
		column.addView(title, box(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)));
		text = label(15, false);
		column.addView(text, box(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, dp(8)));

		button = label(15, true);
		button.setText("Повторить");
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		GradientDrawable pill = new GradientDrawable();
		pill.setColor(HOT);
		pill.setCornerRadius(dp(26));
		button.setBackground(pill);
		// The click only runs the caller's retry. Any state change has to come from that code
		// calling show().
		button.setOnClickListener(v -> retry.run());
		column.addView(button, box(dp(200), dp(52), dp(24)));

		root.addView(column, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Added after the existing content and lifted by the elevation above, so the overlay draws
		// over the page.
		activity.addContentView(root, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));

		// Shrinks the dot to 62% and back, taking 650 ms each way, and repeats until cancel() is
		// called.
		pulse = ObjectAnimator.ofPropertyValuesHolder(dot,
			PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.62f),
			PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.62f));
		pulse.setDuration(650);
		pulse.setRepeatCount(ObjectAnimator.INFINITE);
		pulse.setRepeatMode(ObjectAnimator.REVERSE);
		// Called last because it recolours root, wordmark, title and text, which must all exist by
		// this point.
		setDark(dark);
	}

	State state() {
		return state;
	}

	void setDark(boolean dark) {
		root.setBackgroundColor(Color.parseColor(dark ? "#0E0D0C" : "#F3F0EA"));
		wordmark.setImageResource(R.drawable.wordmark);
		wordmark.setColorFilter(Color.parseColor(dark ? "#F3F0EA" : "#121212"));
		title.setTextColor(Color.parseColor(dark ? "#F3F0EA" : "#121212"));
		text.setTextColor(Color.parseColor(dark ? "#A8A299" : "#6B675F"));
	}

	void show(State next) {
		handler.removeCallbacks(slow);
		state = next;
		if (next == State.HIDDEN) {
			pulse.cancel();
			root.animate().alpha(0).setDuration(220)
				.withEndAction(() -> { if (state == State.HIDDEN) root.setVisibility(View.GONE); });
			return;
		}
		// Stops a running fade-out and restores full opacity, so a cover hidden halfway through
		// its fade comes back fully visible.
		root.animate().cancel();
		root.setAlpha(1);
		root.setVisibility(View.VISIBLE);
		if (next == State.LOADING) {
			// Without this check, showing LOADING again would restart the pulse from full size and
			// cause a visible jump.
			if (!pulse.isStarted()) pulse.start();
			say(null, null);
			button.setVisibility(View.GONE);
			handler.postDelayed(slow, SLOW_AFTER_MS);
			return;
		}
		pulse.cancel();
		// cancel() leaves the dot at whatever scale it had reached, for example 0.8, so the scale
		// is reset to full size for the still states.
		dot.setScaleX(1f);
		dot.setScaleY(1f);
		if (next == State.OFFLINE)
			say("Нет интернета", "Проверьте связь — как только она появится, мы продолжим.");
		else
			say("Не получилось загрузить", "Попробуйте ещё раз через минуту.");
		button.setVisibility(View.VISIBLE);
	}

	private void suggestRetry() {
		// The state stays LOADING after this message appears, so a later switch to HIDDEN or
		// another state still replaces it.
		if (state != State.LOADING) return;
		say("Связь медленная", "Ещё загружаем. Можно подождать или попробовать заново.");
		button.setVisibility(View.VISIBLE);
	}

	private void say(String head, String body) {
		// A null line hides its view completely, so LOADING (null, null) takes up no space below
		// the wordmark.
		title.setVisibility(head == null ? View.GONE : View.VISIBLE);
		text.setVisibility(body == null ? View.GONE : View.VISIBLE);
		title.setText(head);
		text.setText(body);
	}

	private TextView label(int sp, boolean bold) {
		TextView view = new TextView(activity);
		view.setTextSize(sp);
		view.setGravity(Gravity.CENTER);
		if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
		return view;
	}

	private static LinearLayout.LayoutParams box(int width, int height, int top) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.topMargin = top;
		return params;
	}

	private int dp(int value) {
		// Rounds to whole pixels. For example, 56 dp at density 2.75 gives 154 px.
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}
}
