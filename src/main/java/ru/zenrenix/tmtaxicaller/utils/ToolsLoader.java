/*
 * Runs the startup sequence for the selected taxi service and reports the outcome through
 * LoadListener. loadAllSystems first has ServiceListProvider resolve the current service, then
 * continues with loadCurrentSystem, which loads the customization data. When that data came from
 * the server rather than memory, the office info, news and crew caches are refreshed and the local
 * database is checked. The service status, the required app version and the stored auth token are
 * then checked in that order. Push registration runs only when a token exists, and it must call
 * back before success is reported.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.NewsProvider;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class ToolsLoader {
    public static void loadCurrentSystem(final TaxiCallerActivity context, final LoadListener loadListener) {
        final Context appContext = context.getApplicationContext();
        // TimeUtils is initialized before Customization.load, because load consults
        // TimeUtils.needRefresh() to decide whether the held data can be reused.
        TimeUtils.init(appContext);
        Customization.load(appContext, new Customization.LoadListener() {
            @Override
            public void onSuccess(boolean loadedFromCache) {
                // A cached result means data was already held, no refresh was due and the program
                // key had not changed, so the secondary caches keep what they already have.
                if (!loadedFromCache) {
                    OfficeInfoCache.instance(appContext).refresh();
                    NewsProvider.instance(appContext).refresh();
                    CrewCache.instance(appContext).refresh();
                    LocalDb.checkLoad(appContext);
                }
                // The status is stored as an index into ServiceStatus, so a customization without
                // that key yields index 0, which is OK.
                Customization.ServiceStatus serviceStatus = Customization.getServiceStatus();
                if (serviceStatus == Customization.ServiceStatus.OK) {
                    if (isAppVersionActual(context)) {
                        if (hasAuthToken(context)) {
                            // Success waits for the activity's push registration to call
                            // onContinue. Until that happens, the listener hears nothing.
                            context.registerPushNotifications(new ContinueProcess() {
                                @Override
                                public void onContinue() {
                                    if (loadListener != null) {
                                        loadListener.onSuccess();
                                    }
                                }
                            });
                        } else {
                            if (loadListener != null) {
                                loadListener.onSuccess();
                            }
                        }
                    } else {
                        if (loadListener != null) {
                            loadListener.onDeprecatedVersion();
                        }
                    }
                } else {
                    if (loadListener != null) {
                        loadListener.onServiceDisabled(serviceStatus);
                    }
                }
            }

            @Override
            public void onError() {
                if (loadListener != null) {
                    // Any failure to load customization is reported as ConnectionError, whatever
                    // its cause.
                    loadListener.onError(ServiceListProvider.ErrorType.ConnectionError);
                }
            }
        });
    }

    public static void loadAllSystems(final TaxiCallerActivity context, boolean useLastKey, final LoadListener loadListener) {
        // The resolved key is not used here. Customization.load later compares
        // ServiceListProvider's last program key with the one it remembers, so a switched service
        // forces a reload.
        ServiceListProvider.instance().getCurrentService(context, new ServiceListProvider.ProgramKeyListener() {
            @Override
            public void onSuccess(String key) {
                loadCurrentSystem(context, loadListener);
            }

            @Override
            public void onError(ServiceListProvider.ErrorType errorType) {
                loadListener.onError(errorType);
            }
        }, useLastKey);
    }

    private static boolean hasAuthToken(Context context) {
        SettingsProvider settings = new SettingsProvider(context);
        // A token counts as present only when StringUtils.isEmpty reports false for it.
        return !StringUtils.isEmpty(settings.getAuthToken());
    }

    /**
     * Compares the installed versionCode with the minimum from customization. For example,
     * versionCode 41 against a required 42 returns false, which leads to onDeprecatedVersion. A
     * missing key gives a required version of 0, so any installed version passes.
     */
    private static boolean isAppVersionActual(Context context) {
        int actualAppVersion;
        int requiredAppVersion = Customization.getRequiredAppVersion();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            actualAppVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Unknown own version is treated as actual
            actualAppVersion = requiredAppVersion;
            e.printStackTrace();
        }
        return actualAppVersion >= requiredAppVersion;
    }

    /**
     * Each path through loadCurrentSystem ends in at most one of these calls.
     */
    public interface LoadListener {
        void onSuccess();

        void onDeprecatedVersion();

        void onError(ServiceListProvider.ErrorType errorType);

        void onServiceDisabled(Customization.ServiceStatus serviceStatus);
    }

    /**
     * Lets the activity resume the startup sequence once push registration has finished.
     */
    public interface ContinueProcess {
        void onContinue();
    }
}
