/*
 * Provides short fade animations and a digit-flip animation for an ImageView. NumberAnimation
 * builds forward and reversed frame sequences from numbered drawables found through ResourceUtils.
 * NumberAnimationCollection builds one such sequence per digit, plus a 5-to-0 wrap sequence, all
 * up front. It then steps one digit at a time, posting each next step on a Handler, until the
 * target digit is reached and a static digit image replaces the animation.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

public class AnimationUtils {

	/**
	 * The frame durations use integer division: 100 / 14 = 7 ms and 500 / 14 = 35 ms. Fourteen
	 * frames therefore take 98 or 490 ms, just under the per-step delays of 100 and 500 ms used in
	 * animateNext.
	 */
	private static int ALPHA_DURATION = 200, NUMBER_CHANGE_DURATION = 100,
			SLOW_NUMBER_CHANGE_DURATION = 500, NUMBER_CHANGE_FRAME_COUNT = 14,
			NUMBER_CHANGE_FRAME_DURATION = NUMBER_CHANGE_DURATION
					/ NUMBER_CHANGE_FRAME_COUNT,
			SLOW_NUMBER_CHANGE_FRAME_DURATION = SLOW_NUMBER_CHANGE_DURATION
					/ NUMBER_CHANGE_FRAME_COUNT;

	/**
	 * Animates the view's alpha property over ALPHA_DURATION ms. The returned Animator is not
	 * started here; the caller starts it.
	 */
	private static Animator getAlphaAnimation(View view, float from, float to) {
		Animator result = ObjectAnimator.ofFloat(view, "alpha", from,
                to);
		result.setDuration(ALPHA_DURATION);
		return result;
	}

	public static Animator getHideAnimation(View view) {
		return getAlphaAnimation(view, 1, 0);
	}

	public static Animator getShowAnimation(View view) {
		return getAlphaAnimation(view, 0, 1);
	}

	/**
	 * Holds 14 consecutive frames starting at startFrame. For example, startFrame 42 gives frames
	 * 42 to 55 forward and 55 down to 42 reversed.
	 */
	public static class NumberAnimation {
		private final AnimationDrawable mFrames = new AnimationDrawable(), mReversedFrames = new AnimationDrawable();

		public NumberAnimation(Context context, int startFrame, int duration) {
			for (int i = 0; i < NUMBER_CHANGE_FRAME_COUNT; i++) {
				mFrames.addFrame(ResourceUtils.getNumberFrameDrawable(context, startFrame
						+ i), duration);
				mReversedFrames.addFrame(ResourceUtils.getNumberFrameDrawable(context,
						startFrame + NUMBER_CHANGE_FRAME_COUNT - i - 1), duration);
			}
		}

		public AnimationDrawable getFrames() {
			return mFrames;
		}

		public AnimationDrawable getReversedFrames() {
			return mReversedFrames;
		}
	}

	public static class NumberAnimationCollection {
		private NumberAnimation[] mAnimations;
		private NumberAnimation mAnimation5to0;
		private final Handler mHandler;
		private final boolean mFrom5to0, mIsFast;
		private ImageView mImage;
        private Context mContext;

		/**
		 * Builds all eleven sequences up front. With from5to0 set, digits cycle through 0..5
		 * instead of 0..9. The Handler binds to the Looper of the constructing thread, so every
		 * step runs on that thread.
		 */
		public NumberAnimationCollection(Context context, ImageView image,
				boolean isFast, boolean from5to0) {
            mContext = context;
			mImage = image;
			mFrom5to0 = from5to0;
			mIsFast = isFast;
			mAnimations = new NumberAnimation[10];
			for (int i = 0; i < 10; i++) {
				mAnimations[i] = new NumberAnimation(context,
						ResourceUtils.NUMBERS[i], isFast ? NUMBER_CHANGE_FRAME_DURATION
								: SLOW_NUMBER_CHANGE_FRAME_DURATION);
			}

			mAnimation5to0 = new NumberAnimation(context,
                    ResourceUtils.NUMBER_5_TO_0, isFast ? NUMBER_CHANGE_FRAME_DURATION
							: SLOW_NUMBER_CHANGE_FRAME_DURATION);

			mHandler = new Handler();
		}

		public NumberAnimation getAnimation(int number) {
			return mAnimations[number];
		}

		public NumberAnimation getAnimation5to0() {
			return mAnimation5to0;
		}

		/**
		 * Wraps around 0..9. The 5to0 variants wrap around 0..5, so after 5 comes 0 and before 0
		 * comes 5.
		 */
		public int getNextNumber(int number) {
			return number < 9 ? number + 1 : 0;
		}

		public int getPrevNumber(int number) {
			return number > 0 ? number - 1 : 9;
		}

		public int getNextNumber5to0(int number) {
			return number < 5 ? number + 1 : 0;
		}

		public int getPrevNumber5to0(int number) {
			return number > 0 ? number - 1 : 5;
		}

		/**
		 * Clears the foreground image so only the animated background shows during the steps. If
		 * from equals to, no step matches at first, so the digit runs a full cycle back to itself.
		 */
		public void animateNumber(int from, int to, boolean isBackward) {
			mImage.setImageDrawable(null);
			animateNext(from, to, isBackward);
		}

		private void animateNext(int from, int to, boolean isBackward) {
			final int next = isBackward ? mFrom5to0 ? getPrevNumber5to0(from) : getPrevNumber(from) :
					(mFrom5to0 ? getNextNumber5to0(from) : getNextNumber(from));

			// Going forward plays the sequence of the current digit; going backward plays the
			// reversed sequence of the digit being moved to. In the 0..5 mode, the 5-to-0 sequence
			// covers the wrap between 5 and 0. Example: backward from 4 gives next 3 and plays
			// mAnimations[3] reversed.
			NumberAnimation animationWrapper = isBackward && mFrom5to0 && from == 0 ? mAnimation5to0
					: (!isBackward && mFrom5to0 && from == 5 ? mAnimation5to0
					: (isBackward ? mAnimations[next] : mAnimations[from]));

			final AnimationDrawable animation = isBackward ? animationWrapper
					.getReversedFrames() : animationWrapper.getFrames();

            ViewUtils.setBackground(mImage, animation);

			// Rewinds to the first frame, because the same drawable is reused every time that
			// digit is animated.
			animation.selectDrawable(0);
			animation.start();
			// On the last step the callback stops the animation and shows the static target.
			// Otherwise it stops and recurses with next as the new from.
			if (next == to) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						animation.stop();
						finishAnimation(mImage, to);
					}
				}, mIsFast ? NUMBER_CHANGE_DURATION : SLOW_NUMBER_CHANGE_DURATION);
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						animation.stop();
						animateNext(next, to, isBackward);
					}
				}, mIsFast ? NUMBER_CHANGE_DURATION : SLOW_NUMBER_CHANGE_DURATION);
			}
		}

		private void finishAnimation(ImageView image, int finalNumber) {
			// Drops any pending step callbacks before swapping the animated background for the
			// static digit resource.
			mHandler.removeCallbacksAndMessages(null);
            ViewUtils.setBackground(image, null);
            image.setImageResource(ResourceUtils.getNumberResource(mContext, finalNumber));
		}
	}

}
