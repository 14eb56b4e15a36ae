package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;

import java.util.Date;

import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

public class TimeUtils {
    /**
     * Stays 0 until the server reply arrives, so conversions are identity until then.
     */
    private static volatile long mTimeDifference = 0;   // разница между серверным и локальным временем (серверное минус локальное)
    public static volatile Date mLastCacheRefreshTime = new Date();

	/**
	 * Установка разницы между локальным временем и временем на сервере, путем получения серверной даты с сервера
	 */
	public static void init(Context context) {
		ApiWrapper.getServerTime(context, new ApiWrapper.ServerTimeListener(){
			@Override
			public void onResult(Date serverDate) {
				Date deviceDate = new Date();
				// Network delay is not subtracted, so the offset carries that delay.
				mTimeDifference = serverDate.getTime() - deviceDate.getTime();
			}
		});
	}

	/**
	 * Преобразование по зонам локального времени к серверному
	 * (То, что на телефоне 22.00 по Мск переводит в то, что на сервере 02:00 по Мск)
	 */
	public static Date convertLocalTimeToServer(Date localTime) {
		// Example: with the server 4 h ahead, a local 22:00 becomes 02:00.
		return new Date(localTime.getTime() + mTimeDifference);
	}

	/**
	 * Преобразование по зонам серверного времени к локальному
	 */
	public static Date convertServerTimeToLocal(Date serverTime) {
		return new Date(serverTime.getTime() - mTimeDifference);
	}

    public static void checkCacheRefreshByTime(TaxiCallerActivity context) {
        // The time is reset only after the reload calls are made, so concurrent callers can both
        // trigger a refresh.
        if (needRefresh()) {
            ServiceListProvider.initializeTaxiService(context);
            ToolsLoader.loadCurrentSystem(context, null);
            mLastCacheRefreshTime = new Date();
        }
    }

    // кэш обновляется, если с последнего обновления прошло не меньше часа
    public static boolean needRefresh() {
        Date now = new Date();
        // Integer hours: 59 minutes give 0 and no refresh, while 60 minutes give 1.
        long hours = (now.getTime() - mLastCacheRefreshTime.getTime()) / 3600000L;
        return hours >= 1L;
    }

}
