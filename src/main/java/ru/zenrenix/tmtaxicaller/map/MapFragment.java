/*
 * Abstract base for map screens. onCreateView inflates the subclass layout, then calls setMapView
 * and setupMap in that order. User drags are debounced on a Handler: every move callback restarts
 * a MAP_MOVE_DELAY timer, and moveInternal runs once moves stop and the map is not tapped.
 * Position corrections from correctMapTo wait in mCorrectionPoints and are applied after
 * CORRECT_POSITION_DELAY, jumping to the last queued point, only while no move is under way.
 * Changes reach PositionChangeListener. A programmatic move clears mIsMovedWithScroll, which
 * silences moveMap reports.
 */
package ru.zenrenix.tmtaxicaller.map;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

public abstract class MapFragment extends Fragment
{
	private volatile boolean mIsMoving;
	protected GeoUtils.CommonGeoPoint mAutoLocationPosition;
	protected static final String MAP_ZOOM = "map_zoom";
	protected static final String MAP_CENTER_LATITUDE = "map_center_lat";
	protected static final String MAP_CENTER_LONGITUDE = "map_center_lon";
	public static final int MAP_MOVE_DELAY = 200;
	public static final int CORRECT_POSITION_DELAY = 500;
	protected PositionChangeListener mLocationListener = null;
	protected boolean mMyLocationListenEnabled = false;
	protected boolean mAllowAutoChangeMyLocation = false;
	protected boolean mIsMovedWithScroll = true;
	protected boolean mTapped = false;

	protected ViewGroup mWholeView;
	protected Handler mTimer;
	protected Runnable mTimerCallback;
	private Runnable mCorrectRunnable = null;
	protected List<GeoUtils.CommonGeoPoint> mCorrectionPoints = new ArrayList<>();

	public void setIsMovedWithScroll(boolean isMovedWithScroll)
	{
		mIsMovedWithScroll = isMovedWithScroll;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mWholeView = (ViewGroup)inflater.inflate(getLayoutId(), container, false);
		setMapView(mWholeView);
		setupMap();
		return mWholeView;
	}

	protected abstract int getLayoutId();

	protected abstract void setMapView(ViewGroup mapView);

	protected abstract void setupMap();

	protected abstract void loadMapPosition();

	protected abstract void saveMapPosition();

	public abstract GeoUtils.CommonGeoPoint getMapCenter();

	public abstract double getMinSearchingDistanceFromMap(int screenWidth);

	public abstract void setCarPoint(GeoUtils.CommonGeoPoint carPoint);

	public abstract void removeMyLocation();

	public abstract int getMapWidth();

	public abstract void scrollWithKoeff(GeoUtils.CommonGeoPoint carPoint, double koeff);

	public abstract void scrollTo(GeoUtils.CommonGeoPoint carPoint);

	protected abstract boolean isOrderInfo();

	protected abstract void moveInternal();

	public abstract void setSecondPin(GeoUtils.CommonGeoPoint position);

	public void setAutoLocationPosition(GeoUtils.CommonGeoPoint value)
	{
		mAutoLocationPosition = value;
	}

	/**
	 * The public overload always passes cancelable as false.
	 */
	public void setMyLocationPosition(GeoUtils.CommonGeoPoint geoPoint, boolean useAnimation)
	{
// Фрагмент может быть уже не подключен к активности.
		if (isAdded())
			setMyLocationPosition(geoPoint, useAnimation, false);
	}

	protected void setMyLocationPosition(final GeoUtils.CommonGeoPoint geoPoint, final boolean useAnimation, final boolean cancelable)
	{
		// Set before the move is posted, so scroll events caused by this programmatic move are not
		// reported again through moveMap. Only setIsMovedWithScroll turns reporting back on.
		setIsMovedWithScroll(false);

		// Фрагмент может быть уже не подключен к активности.
		if (isAdded())
		{
			// On the UI thread, the listener hears of the new point before the subclass moves the
			// map.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (mLocationListener != null)
						mLocationListener.onPositionChange(geoPoint, cancelable);

					internalSetMyLocationPosition(geoPoint, useAnimation);
				}
			});
		}
	}

	protected abstract void internalSetMyLocationPosition(GeoUtils.CommonGeoPoint geoPoint, boolean useAnimation);

	public void setLocationListener(PositionChangeListener locationListener)
	{
		mLocationListener = locationListener;
	}

	public void resetMap(ViewGroup parentView)
	{
	}

	protected void moveMap(GeoUtils.CommonGeoPoint geoPoint)
	{
		if (mLocationListener != null && mIsMovedWithScroll)
			mLocationListener.onPositionChange(geoPoint, false);
	}

	/**
	 * Removing the pending callback before reposting means only the last call in a burst fires.
	 * For example, moves at 0, 100 and 150 ms lead to moveInternal at about 350 ms. A user move
	 * also discards queued corrections. While mTapped is set the callback reposts itself, so
	 * mIsMoving stays true until the tap ends.
	 */
	protected void onMoveCallback()
	{
		mIsMoving = true;
		checkTimer();
		if (mTimerCallback == null)
		{
			mTimerCallback = new Runnable()
			{
				@Override
				public void run()
				{
					if (mTapped)
						mTimer.postDelayed(mTimerCallback, MapFragment.MAP_MOVE_DELAY);
					else
					{
						moveInternal();
						mIsMoving = false;
					}
				}
			};
		}
		mTimer.removeCallbacks(mTimerCallback);

		synchronized (this)
		{
			mCorrectionPoints.clear();
			if (mCorrectRunnable != null)
				mTimer.removeCallbacks(mCorrectRunnable);
		}

		mTimer.postDelayed(mTimerCallback, MapFragment.MAP_MOVE_DELAY);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that first calls this method.
	 */
	private void checkTimer()
	{
		if (mTimer == null)
			mTimer = new Handler();
	}

	/**
	 * Uses the same lock as onMoveCallback and the correction runnable. A point less than 0.005 km
	 * (5 m) from the last queued one is dropped, but a correction is still scheduled.
	 */
	public void correctMapTo(GeoUtils.CommonGeoPoint geoPoint)
	{
		synchronized (this)
		{
			if (mCorrectionPoints.size() > 0)
			{
				GeoUtils.CommonGeoPoint lastPoint = mCorrectionPoints.get(mCorrectionPoints.size() - 1);
				// Точка ближе 5 м к последней не добавляется.
				if (GeoUtils.getDistanceInKm(geoPoint, lastPoint) < .005)
				{
					correctMapTo();
					return;
				}
			}
			mCorrectionPoints.add(geoPoint);
			correctMapTo();
		}
	}

	/**
	 * Each call posts the shared runnable again. Extra posts do nothing, because the first run
	 * removes the remaining posts and clears the list.
	 */
	protected void correctMapTo()
	{
		// Фрагмент может быть уже не подключен к активности.
		if (isAdded())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					checkTimer();
					if (!mIsMoving)
						mTimer.postDelayed(getCorrectRunnable(), MapFragment.CORRECT_POSITION_DELAY);
				}
			});
		}
	}

	/**
	 * While the map is tapped, the runnable retries every MAP_MOVE_DELAY. Otherwise it applies
	 * only the newest point, animated and non-cancelable. If a move began in the meantime, the
	 * queued points are discarded without moving the map.
	 */
	private Runnable getCorrectRunnable()
	{
		if (mCorrectRunnable == null)
		{
			mCorrectRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					if (mTapped)
						mTimer.postDelayed(getCorrectRunnable(), MapFragment.MAP_MOVE_DELAY);
					else
					{
						synchronized (MapFragment.this)
						{
							if (mCorrectionPoints.size() > 0)
							{
								mTimer.removeCallbacks(mCorrectRunnable);
								if (!mIsMoving)
									setMyLocationPosition(mCorrectionPoints.get(mCorrectionPoints.size() - 1), true, false);
								mCorrectionPoints.clear();
							}
						}
					}
				}
			};
		}
		return mCorrectRunnable;
	}

	public void setAllowAutoChangeMyLocation()
	{
		// Nothing in this class sets the flag back to false.
		mAllowAutoChangeMyLocation = true;
	}

	public interface PositionChangeListener
	{
		boolean onPositionChange(GeoUtils.CommonGeoPoint geoPoint, boolean cancelable);
	}
}
