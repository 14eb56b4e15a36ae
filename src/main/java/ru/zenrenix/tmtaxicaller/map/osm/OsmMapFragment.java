/*
 * Shows an osmdroid map inside the base map fragment and draws markers for the client's location,
 * the car and a destination pin. setMapView creates the MapView with a density-scaled tile size.
 * setupMap then sets the tile source, restores the saved zoom and center, and wires the custom
 * buttons; both need mMapView and mMetrics, so setMapView must run first. Map scrolls, zooms and
 * touches are passed to the base class movement handling. mCurrentMapCenter is updated by loading,
 * by map moves and by setting the client location, and onPause saves it together with the zoom to
 * settings.
 */
package ru.zenrenix.tmtaxicaller.map.osm;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.CustomMapActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Implements OsmOverlay.OsmMapListener so that the client-location overlay can report touches back
 * through onOverlayTouchEvent.
 */
public class OsmMapFragment extends MapFragment implements OsmOverlay.OsmMapListener {

    /**
     * Zoom bounds shared by changeMapZoom, the zoom button visibility check and the custom tile
     * source.
     */
    protected static final int MIN_ZOOM_LEVEL = 1;
	protected static final int MAX_ZOOM_LEVEL = 18;

    // Карта
    protected MapView mMapView;
    /**
     * Filled in setMapView and read again by setTileSource for the tile size, so it is null until
     * setMapView has run.
     */
    protected DisplayMetrics mMetrics;

    // Оверлэй местоположения клиента
    private OverlayItem mMyLocationItem;
	private Overlay mMyLocationOverlay;

	// Оверлэй местоположения машины
	private Overlay mCarLocationOverlay;
	private OverlayItem mCarLocationItem;
	private boolean mCarPointSetted;

	// Текущее местоположение клиента
	private GeoUtils.CommonGeoPoint mMyLocation;

	// Оверлэй для маркера перетаскивания
	private OsmOverlay mSecondPinOverlay;

	// Тек. позиция ЦК
	private IGeoPoint mCurrentMapCenter;

	// Предыдущий уровень зума
	private int mPreviousZoomLevel = -1;

    // Кнопки зума карты
    private ImageButton mZoomPlusButton;
    private ImageButton mZoomMinusButton;

	// Кнопка перехода на текущее местоположение
	private ImageButton mFindMeButton;

    // Признак карты на экране информации о заказе; в аргументах он переживает пересоздание фрагмента
    private static final String IS_ORDER_INFO_ARGUMENT = "is_order_info";

	// Последняя зафиксированная позиция машины
	private GeoUtils.CommonGeoPoint mLastCarPosition = null;

    /**
     * E6 coordinates are integer microdegrees, and the double divisor keeps the fraction: 55755800
     * becomes 55.7558.
     */
    private GeoUtils.CommonGeoPoint convertToCommonGeoPoint(IGeoPoint geoPoint) {
        return new GeoUtils.CommonGeoPoint(geoPoint.getLatitudeE6() / 1000000., geoPoint.getLongitudeE6() / 1000000.);
    }

    /**
     * The flag is kept only in the argument bundle, and isOrderInfo reads it from getArguments, so
     * these arguments must be set here.
     */
    public OsmMapFragment(boolean isOrderInfo) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(IS_ORDER_INFO_ARGUMENT, isOrderInfo);
        setArguments(arguments);
    }

	// Конструктор по умолчанию
	public OsmMapFragment() {
		this(false);
	}

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause so the next loadMapPosition restores the same zoom and center.
        saveMapPosition();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_osm_map;
    }

    @Override
	protected void setMapView(ViewGroup parentView)
    {
        // Определение плотности в пикселах
        mMetrics = new DisplayMetrics();
        // The metrics must be filled before the tile size is computed below.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

        // Отрисовка карты
        if (mMetrics.densityDpi > DisplayMetrics.DENSITY_DEFAULT)
        {
            // The second argument is the tile size in pixels, scaled so that 480 dpi gives 768 and
            // 320 dpi gives 768*320/480 = 512, using integer division.
            mMapView = new MapView(getActivity(), 768 * mMetrics.densityDpi / DisplayMetrics.DENSITY_XXHIGH);
        }
        else
        {
            // At default or lower density the map view comes from the layout instead.
            mMapView = (MapView) View.inflate(getActivity(), R.layout.part_osm_map, null);
        }

		parentView.addView(mMapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Подписка событий при перемещении карты
        mMapView.setMapListener(new MapListener() {

            // Scroll and zoom both go to the same callback, and returning false leaves event
            // handling unchanged.
            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {

                onMoveCallback();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {

                onMoveCallback();
                return false;
            }
        });

        // Подписка события тача по карте - выключение режима автопозиционирования
        mMapView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press marks the map as touched and as moved by the user; returning
                        // false at the end lets MapView still handle the gesture itself.
                        mTapped = true;
                        setIsMovedWithScroll(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        mTapped = false;
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The stored center is what saveMapPosition persists, not the live center of the map.
     */
    public void storeCurrentMapCenter(IGeoPoint geoPoint) {
        mCurrentMapCenter = geoPoint;
    }

    @Override
	public GeoUtils.CommonGeoPoint getMapCenter()
	{
		return convertToCommonGeoPoint(mMapView.getMapCenter());
	}	
	
	// Любое перемещение карты
	@Override
	protected void moveInternal()
	{
		// The stored center is updated before moveMap receives the live center, so a pause right
		// after a move saves the new position.
		storeCurrentMapCenter(mMapView.getMapCenter());
		moveMap(getMapCenter());

		if (!mIsMovedWithScroll) {
			mIsMovedWithScroll = true;
		}
	}

	// Инициализация компонентов карты
	@Override
	protected void setupMap()
	{
		// The tile source is set before the cache check so that a cleared cache belongs to the
		// current provider. The later location call with null is posted to a handler; it runs
		// after this method and only installs an empty overlay, without moving the map.
		setTileSource();
		checkForClearCache();

		// Позиция и зум карты
		loadMapPosition();

		// Местоположение клиента
		internalSetMyLocationPosition(null, true);

		// Кнопки зума
		mMapView.setBuiltInZoomControls(false);
		// The built-in controls are off because the fragment's own zoom buttons replace them,
		// while pinch zoom stays on.
		mMapView.setMultiTouchControls(true);

		// Отображение пользовательских кнопок
		setupMapControls();
	}

	// При смене провайдера карт нужно сбрасывать кеш тайлов
	private void checkForClearCache()
	{
		// Compares the configured map type with the one saved last time; any difference clears the
		// tile cache and saves the new type.
		SettingsProvider settings = new SettingsProvider(getActivity());
    	Customization.MapType currentType = Customization.getMapType();

    	try
    	{
    		// If reading the saved type throws, this is handled as a change: the cache is cleared
    		// and the current type is saved.
    		Customization.MapType previousType = settings.getLastMapType();

    		if (currentType != previousType)
    		{
    			mMapView.getTileProvider().clearTileCache();
    			settings.setLastMapType(currentType);
    		}
    	}
    	catch (Exception e)
    	{
    		mMapView.getTileProvider().clearTileCache();
			settings.setLastMapType(currentType);
    	}
	}
	
	protected void setTileSource()
    {
    	// A custom URL is applied only for the Custom map type and only when it is not empty;
    	// otherwise the map keeps its default source.
    	String url = Customization.getCustomMapSource();

    	if (Customization.getMapType() == Customization.MapType.Custom)
		{
	    	if (url.length() > 0)
	    	{
		    	String[] urls = { url };

            	// The tile size uses the same formula as the map view, for example 160 dpi gives
            	// 768*160/480 = 256.
            	ITileSource tileSource = new XYTileSource(
            		"Mapnik", ResourceProxy.string.mapnik, MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL, 768 * mMetrics.densityDpi / DisplayMetrics.DENSITY_XXHIGH, ".png", urls);

                mMapView.setTileSource(tileSource);
	    	}
		}
    }

	@Override
	public void scrollTo(GeoUtils.CommonGeoPoint point)
	{
		// Empty points are ignored and the map stays where it is.
		if (!GeoUtils.isEmpty(point))
		{
			mMapView.getController().animateTo(convertGeoPoint(point));
		}
	}

	private void setupMapControls()
	{
		// The panel is positioned asynchronously, after layout; the button lookups below do not
		// wait for that.
		setupButtonsPanel();

		mZoomPlusButton = (ImageButton)mWholeView.findViewById(R.id.map_zoom_plus);
		mZoomMinusButton = (ImageButton)mWholeView.findViewById(R.id.map_zoom_minus);
		mFindMeButton = (ImageButton)mWholeView.findViewById(R.id.map_find_me);

		mZoomPlusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Zooming by one step is bounded in changeMapZoom, which also refreshes the
				// visibility of both buttons.
				changeMapZoom(1);
			}
		});

		mZoomMinusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				changeMapZoom(-1);
			}
		});

		mFindMeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Does nothing until an automatic location is known. Otherwise it centers on that
				// location and reports it to the listener with false.
				if (!GeoUtils.isEmpty(mAutoLocationPosition))
				{
					mMapView.getController().animateTo(convertGeoPoint(mAutoLocationPosition));
					if (mLocationListener != null)
					{
						mLocationListener.onPositionChange(mAutoLocationPosition, false);
					}
				}
			}
		});
	}

	// Позицонирование кнопочной панели
	private void setupButtonsPanel()
	{
		// The handler runs on the calling thread's looper. The runnable re-posts itself until the
		// panel has a non-zero height, meaning it has been laid out.
		Handler handler = new Handler();

		handler.post(new Runnable() {

			@Override
			public void run()
			{
				View panel = mWholeView.findViewById(R.id.buttons_panel);

				// Ожидание отрисовки родительских элементов
				if (panel.getHeight() != 0)
				{
					// The bottom margin lifts the panel above the activity's main bottom button.
					int bottomMargin = getButtonsBottomMargin();

					int rightMargin = (int)getResources().getDimension(R.dimen.activity_horizontal_margin);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)panel.getLayoutParams();

					params.setMargins(0, 0, rightMargin, bottomMargin);

					// Keeps the panel above the map view that was added to the same parent in
					// setMapView.
					panel.bringToFront();
				}
				else
				{
					handler.post(this);
				}
			}
		});
	}

	/**
	 * Returns the button height plus two margins, for example a 120 px button with a 16 px margin
	 * twice gives 152. Returns 0 for other activities or when the button is missing, and a button
	 * that is not yet laid out contributes 0 height.
	 */
	private int getButtonsBottomMargin()
	{
		if (getActivity() instanceof CustomMapActivity)
		{
			View button = getActivity().findViewById(R.id.makeOrderButton);

			if (button != null)
			{
				return button.getHeight() + (int)getResources().getDimension(R.dimen.button_vertical_margin) + (int)getResources().getDimension(R.dimen.button_vertical_margin);
			}
		}
		else if  (getActivity() instanceof OrderInfoActivity)
		{
			View button = getActivity().findViewById(R.id.callButton);

			if (button != null)
			{
				return button.getHeight() + (int)getResources().getDimension(R.dimen.button_vertical_margin) + (int)getResources().getDimension(R.dimen.activity_vertical_margin);
			}
		}

		return 0;
	}

	protected void changeMapZoom(int change)
	{
		// Requests outside 1..18 are ignored: at zoom 18, pressing plus asks for 19 and nothing
		// changes, but the visibility check still runs.
		int newZoomLevel = mMapView.getZoomLevel() + change;

        if (MIN_ZOOM_LEVEL <= newZoomLevel && newZoomLevel <= MAX_ZOOM_LEVEL)
        {
		    mMapView.getController().setZoom(newZoomLevel);
        }

		checkZoomButtonsVisible();
	}

	private void checkZoomButtonsVisible()
	{
		// mPreviousZoomLevel starts at -1, so the first call always updates. Later calls touch the
		// buttons only when the zoom level has changed. Plus is hidden at 18 and minus at 1;
		// INVISIBLE keeps their space in the layout.
		int zoomLevel = mMapView.getZoomLevel();
		
		if (zoomLevel != mPreviousZoomLevel)
		{
			mPreviousZoomLevel = zoomLevel;

			mZoomPlusButton.setVisibility(zoomLevel < MAX_ZOOM_LEVEL ? View.VISIBLE : View.INVISIBLE);
			mZoomMinusButton.setVisibility(zoomLevel <= MIN_ZOOM_LEVEL ? View.INVISIBLE : View.VISIBLE);
		}
	}

    private GeoPoint convertGeoPoint(GeoUtils.CommonGeoPoint geoPoint)
    {
        return new GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
    }
	
	@Override
	protected void internalSetMyLocationPosition(final GeoUtils.CommonGeoPoint geoPoint, final boolean moveMap) {
		// The work is posted so it runs after the current message. If the fragment is not added,
		// the update is dropped. If it is added but has no activity yet, the runnable re-posts
		// itself.
		final Handler handler = new Handler();

		handler.post(new Runnable() {

			@Override
			public void run() {
                if (isAdded())
                {
                    Activity activity = getActivity();
                    if (activity != null)
                    {
                        // The previous overlay is removed first, so at most one client-location
                        // overlay from this method stays on the map.
                        removeMyLocationOverlay();

                        mMyLocation = geoPoint;

                        Drawable myLocationDrawable = ResourceUtils.getDrawable(getActivity(), R.drawable.my_location);

                        List<OverlayItem> items = new ArrayList<>();

                        // Если задана позиция будем добавлять в оверлэй, если нет, то нет. И центр карты тоже
                        if (!GeoUtils.isEmpty(geoPoint)) {
                            // Setting a location also makes it the stored center, so onPause saves
                            // it even when the map has not finished moving.
                            storeCurrentMapCenter(convertGeoPoint(geoPoint));

                            mMyLocationItem = new OverlayItem(null, null, convertGeoPoint(geoPoint));
                            mMyLocationItem.setMarker(myLocationDrawable);
                            mMyLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

                            // Only the order info screen draws the marker. Elsewhere the overlay
                            // is empty, but mMyLocationItem is still set, which removeMyLocation
                            // relies on.
                            if (isOrderInfo()) {
                                items.add(mMyLocationItem);
                            }
                        }

                        // This fragment is passed as the listener, so touches on this overlay
                        // reach onOverlayTouchEvent.
                        mMyLocationOverlay = new OsmOverlay(items,
                                myLocationDrawable,
                                new DefaultResourceProxyImpl(mMapView.getContext()),
                                OsmMapFragment.this);

                        mMapView.getOverlays().add(mMyLocationOverlay);

                        // Перемещение карты к заданному местоположению
                        if (!GeoUtils.isEmpty(geoPoint)) {
                            // With moveMap the map animates to the point; otherwise it jumps there
                            // at once.
                            if (moveMap) {
                                mMapView.getController().animateTo(convertGeoPoint(geoPoint));
                            } else {
                                mMapView.getController().setCenter(convertGeoPoint(geoPoint));
                            }
                        }

                        mMapView.invalidate();
                    }
                    else
                    {
                        handler.post(this);
                    }
                }
			}
		});
	}

	/**
	 * The overlay is removed from the map, but the mMyLocationOverlay field keeps its reference
	 * until the next one replaces it.
	 */
	private void removeMyLocationOverlay()
	{
		if (mMyLocationOverlay != null)
		{
			mMapView.getOverlays().remove(mMyLocationOverlay);
		}

		if (mMyLocationItem != null)
		{
			mMyLocationItem = null;
		}
	}
	
	@Override
	public void setCarPoint(GeoUtils.CommonGeoPoint geoPoint) 
	{	
		// An empty point leaves the previous car marker in place. A valid point replaces the car
		// overlay with a new one holding a single item.
		if (!GeoUtils.isEmpty(geoPoint))
		{
			mLastCarPosition = geoPoint;
			
			// Удаление с карты
			if (mCarLocationOverlay != null)
			{
				mMapView.getOverlays().remove(mCarLocationOverlay);
			}
			
			// Отрисовка
			Drawable carDrawable = ResourceUtils.getDrawable(getActivity(), R.drawable.car);

			mCarLocationItem = new OverlayItem(null, null, convertGeoPoint(geoPoint));
			
			mCarLocationItem.setMarker(carDrawable);
			mCarLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
			
			List<OverlayItem> items = new ArrayList<OverlayItem>();
			items.add(mCarLocationItem);

			// No listener is passed, so touches on the car marker are not reported to this
			// fragment.
			mCarLocationOverlay = new OsmOverlay(
					items, 
					carDrawable, 
					new DefaultResourceProxyImpl(mMapView.getContext()), 
					null);
			
			mMapView.getOverlays().add(mCarLocationOverlay);
			mMapView.invalidate();	
			
			mCarPointSetted = true;
		}
	}

	@Override
	public void setSecondPin(GeoUtils.CommonGeoPoint geoPoint)
	{
		// Works like setCarPoint with the destination image: an empty point is ignored, and any
		// other point replaces the earlier pin.
		if (!GeoUtils.isEmpty(geoPoint))
		{
			// Удаление с карты
			if (mSecondPinOverlay != null)
			{
				mMapView.getOverlays().remove(mSecondPinOverlay);
			}

			// Отрисовка
			Drawable drawable = ResourceUtils.getDrawable(getActivity(), R.drawable.destination);

			OverlayItem item = new OverlayItem(null, null, convertGeoPoint(geoPoint));

			item.setMarker(drawable);
			item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

			List<OverlayItem> items = new ArrayList<OverlayItem>();
			items.add(item);

			mSecondPinOverlay = new OsmOverlay(
					items,
					drawable, 
					new DefaultResourceProxyImpl(mMapView.getContext()),
					null);

			mMapView.getOverlays().add(mSecondPinOverlay);
			mMapView.invalidate();
		}
	}
	
	@Override
	protected void saveMapPosition()
	{
		// Runs only while the fragment is added, because the settings need the activity. The keys
		// must match the ones read in loadMapPosition.
		if (isAdded())
		{
			SettingsProvider settings = new SettingsProvider(getActivity());			 

			settings.setFloatSetting("map_zoom", mMapView.getZoomLevel());

			// Saves the last stored center, not mMapView.getMapCenter().
			IGeoPoint current = mCurrentMapCenter;
			settings.setFloatSetting("map_center_lat", (float)current.getLatitude());
			settings.setFloatSetting("map_center_lon", (float)current.getLongitude());
		}
	}
	
	@Override
	protected void loadMapPosition()
	{
		SettingsProvider settings = new SettingsProvider(getActivity());

		// Falls back to the configured defaults. A zoom of 0 is skipped, leaving the map's current
		// zoom.
		float zoom = (float)settings.getDoubleSetting("map_zoom", Customization.getMapZoom());
		if (zoom != 0)
		{
			mMapView.getController().setZoom((int)zoom);
		}
				
		double centerLatitude = settings.getDoubleSetting("map_center_lat", Customization.getMapLatitude());
		double centerLongitude = settings.getDoubleSetting("map_center_lon", Customization.getMapLongitude());
		// A center with a latitude or longitude of exactly 0 counts as unset, so the map is not
		// moved.
		if (centerLatitude != 0 && centerLongitude != 0)
		{
			IGeoPoint center = new GeoPoint(centerLatitude, centerLongitude);
			mMapView.getController().setCenter(center);	
			
			// Keeps the stored center in step, so a pause before any move saves the restored
			// position.
			storeCurrentMapCenter(center);
		}		
	}

	@Override
	public void removeMyLocation() {
		// Clears the marker only if one exists by posting a null location, which installs an empty
		// overlay; moveMap has no effect for null.
		if (mMyLocationItem != null)
		{
			internalSetMyLocationPosition(null, false);
		}
	}
	
	@Override
	public int getMapWidth()
	{
		return mMapView.getWidth();
	}

	@Override
	public void onOverlayTouchEvent()
	{
		// Brings the zoom buttons back in line with the map's current zoom after a touch on the
		// client-location overlay.
		checkZoomButtonsVisible();
	}

	@Override
	public double getMinSearchingDistanceFromMap(int buttonSizeInPixels)
	{
		// Measures how much ground a square the size of a button covers. It projects the top-left
		// pixel and the pixels size-1 to the right and below, then takes the larger of the two
		// distances in km and converts it to metres. For example, 0.05 km across and 0.04 km down
		// gives 50.
		Projection proj = mMapView.getProjection();

		IGeoPoint cornerPoint = proj.fromPixels(0, 0);
		IGeoPoint rightPoint = proj.fromPixels(buttonSizeInPixels - 1, 0);
		IGeoPoint belowPoint = proj.fromPixels(0, buttonSizeInPixels - 1);

		double linearDistance = Math.max(
				GeoUtils.getDistanceInKm(cornerPoint.getLatitude(), cornerPoint.getLongitude(), rightPoint.getLatitude(), rightPoint.getLongitude()), 
				GeoUtils.getDistanceInKm(cornerPoint.getLatitude(), cornerPoint.getLongitude(), belowPoint.getLatitude(), belowPoint.getLongitude()));

		return linearDistance * 1000; // в метрах
	}

	@Override
	protected boolean isOrderInfo() {
		// Reads the flag from the bundle set in the constructor.
		return getArguments().getBoolean(IS_ORDER_INFO_ARGUMENT);
	}

	@Override
	public void scrollWithKoeff(GeoUtils.CommonGeoPoint point, double koeff) {
		if (!GeoUtils.isEmpty(point))
		{
            // diffLat equals koeff*(north-south), and the animation target moves north by half of
            // it. With north 55.80, south 55.70 and koeff 0.4, the target is point.lat+0.02, so
            // the point appears 20% of the map height below the center. A negative koeff shifts it
            // north instead.
            BoundingBoxE6 bb = mMapView.getBoundingBox();

            double bbNorth = bb.getLatNorthE6() / 1E6;
            double bbSouth = bb.getLatSouthE6() / 1E6;

            // TODO - по хорошему бы расстоую считать как кривую по верхней и нижней границе карты, но в принципе это невидимо по сравнению
            // с разницей отображения мест на карте в зависимости от широты
            double diffLat = (koeff - 0) * bbNorth + (0 - koeff) * bbSouth;
            GeoUtils.CommonGeoPoint correctPoint = new GeoUtils.CommonGeoPoint(point.getLatitude() + diffLat/2, point.getLongitude());

            mMapView.getController().animateTo(convertGeoPoint(correctPoint));
		}
	}
}
