/*
 * Shows the rating buttons of a finished order. Each button passes itself to the order screen's
 * feedback handler and then re-runs updateView, which hides all three once the order reports that
 * it is rated.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

/**
 * Оценка выполненного заказа: кнопки-смайлики, которые прячутся, как только заказ оценён.
 */
public class FinishedActions extends OrderPart {

	private static final int[] SMILE_IDS = {R.id.smilePlus, R.id.smileNeutral, R.id.smileMinus};

	public FinishedActions(Context context, Order order) {
		super(context, order);
	}

	@Override
	protected String getTitle() {
		return null;
	}

	@Override
	protected int getImageResource() {
		return 0;
	}

	@Override
	public boolean isVisible() {
		// Only the exact state code "finished" shows this part; aborted or running orders do not.
		return mOrder.getState().getCode().equals("finished");
	}

	@Override
	protected int getGroupLayoutId() {
		return R.layout.group_item_finished_actions;
	}

	@Override
	protected void setupView(View view) {
		for (int id : SMILE_IDS)
			view.findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View smile) {
					((OrderInfoActivity) mContext).handleSendFeedback(smile);
					// Refreshes right after the handler, so the buttons hide at once if the
					// handler has already marked the order rated.
					updateView();
				}
			});
		updateView();
	}

	@Override
	public void updateView() {
		// Looks the buttons up in mGroupView rather than in the view passed to setupView.
		for (int id : SMILE_IDS)
			ViewUtils.setViewVisible(mGroupView.findViewById(id), !mOrder.isRated());
	}
}
