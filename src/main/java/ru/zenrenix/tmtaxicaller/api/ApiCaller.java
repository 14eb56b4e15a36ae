package ru.zenrenix.tmtaxicaller.api;

import android.app.DialogFragment;
import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.WaitForOrdersDialog;
import ru.zenrenix.tmtaxicaller.wrap.AppIdProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class ApiCaller {

  //Формат адреса get-запроса для запуска аутентификации пользователя в сервисе
  private static final String START_AUTH_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/start_auth?%3$s=%4$s&%5$s=%6$s";
  //Формат адреса get-запроса для аутентификации пользователя в сервисе
  private static final String FAST_AUTH_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/fast_auth?%3$s=%4$s&%5$s=%6$s";
  //Формат адреса get-запроса для подтверждения аутентификации пользователя в сервисе
  private static final String FINISH_AUTH_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/finish_auth?%3$s=%4$s&%5$s=%6$s";
  //Формат адреса get-запроса для проверки аутентификации пользователя в сервисе
  private static final String CHECK_AUTH_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/check_auth?phone=%3$s";
  //Формат адреса get-запроса для получения списка предоставляемых на маршрут услуг
  private static final String GET_CREW_SERVICES_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_requirements";
  //формат адреса get-запроса для получения списка активных ожидающих заказов
  private static final String GET_EXISTING_ORDERS_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_my_orders";
  // формат запроса для отмены заказов
  private static final String REJECT_ORDER_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/cancel_order";
  //формат адреса get-запроса для получения списка доступных диспетчерских
  private static final String GET_CREW_GROUPS_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_crew_groups";
  //формат адреса post-запроса для создания заказа
  private static final String CREATE_ORDER_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/create_order";
  //формат адреса post-запроса для расчета стоимости поездки
  private static final String ESTIMATE_COST_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/calc_order_cost";
  //формат адреса get-запроса для получения состояния заказа
  private static final String GET_ORDER_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_order_state?%3$s=%4$s";
  //формат адреса post-запроса для отправки отзыва
  private static final String FEEDBACK_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/feed_back";
  //формат адреса get-запроса для получения информации об офисе
  private static final String ABOUT_OFFICE_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_taxi_info";
  //формат адреса get-запроса для получения версии новостей
  private static final String GET_NEWS_VERSION_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_news_version";
  //формат адреса get-запроса для получения новостей
  private static final String GET_NEWS_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_news";
  //Формат адреса get-запроса для получения настроек
  private static final String GET_OPTIONS_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_options";
  //Формат адреса get-запроса для получения информации о серверном времени
  private static final String GET_SERVER_TIME_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_server_time";
  //формат адреса get-запроса для поиска адреса по тексту в заданной области через яндекс
  private static final String YANDEX_REVERSE_GEO_CODE_URI = "http://%6$s/1.x/?geocode=%1$s&ll=%2$f%%2C%3$f&spn=%4$f%%2C%5$f&rspn=1&format=json";
  //формат адреса get-запроса для получения адреса по координатам через яндекс
  private static final String YANDEX_FORWARD_GEO_CODE_URI = "http://%3$s/1.x/?geocode=%1$f%%2C%2$f&format=json";
  // формат запроса на получение списка адресов по поисковым данным с параметрами
  private static final String ZENRENIX_REVERSE_GEO_CODE_WITH_OPTIONAL_PARAMETERS_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_addresses_like?get_streets=%3$s&get_points=%4$s&get_houses=%5$s&street=%6$s&house=%7$s&city=%8$s&max_addresses_count=%9$d";
  // формат запроса на получение списка адресов по поисковым данным
  private static final String ZENRENIX_REVERSE_GEO_CODE_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_addresses_like?get_streets=%3$s&get_points=%4$s&get_houses=%5$s&street=%6$s&max_addresses_count=%7$d";
  // формат запроса на получения адреса по координатам через Таксимастер
  private static final String ZENRENIX_FORWARD_GEO_CODE_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_addresses_in_radius";
  // формат запроса на получения информации о балансе
  private static final String GET_BALANCE_URI = "https://%1$s:%2$s/taxi_caller_api/1.1/get_client_info";

  //Интерфейс, реализуемый клиентом для получения результатов вызова API.
  public interface ResultListener {
    //Метод, вызываемый при получении результата от сервера
    //apiCode - код отета сервера.
    void onResult(int apiCode, JSONObject result);
  }

  /**
   * Lazily cached from resources on first use and shared by every call. testInit can overwrite
   * these values, and every later request then uses them.
   */
  private static String serviceAddress = null;
  private static String servicePort = null;

  //Базовый класс для запросов к TaxiCaller API
  public static abstract class ApiTask<ApiData, ApiListener> implements Runnable {
    //Лисенер. Прописан здесь, так как является обязательным параметром
    protected ApiListener mResultListener;
    //Контекст
    protected Context mContext;
    //Параметр необходимости показывать прогрессдиалог.
    protected Boolean mNeedProgress;
    //Диалоговое окно, показываемое на время выполнения запроса
    protected DialogFragment mProgressDialog;
    // Пул потоков, на котором выполняются запросы
    private static ExecutorService mExecutorService = null;
    // Аутентифицирующий токен
    protected String mAuthToken = null;
    // Адрес запроса
    String mParam = null;
    // Активность, в которой показывается диалог ожидания
    protected TaxiCallerActivity  mActivity = null;
    // Возможность отмены вывожа диалока
    protected boolean mIsProgressCancellable = true;
    // Таймаут запроса
    protected int mTimeout = 0;

    public ApiTask(Context context, ApiListener resultListener, Boolean needProgress) {
      this(context, resultListener, needProgress, true);
    }

    public ApiTask(Context context, ApiListener resultListener, Boolean needProgress, boolean isProgressCancellable) {
      this(context, resultListener, needProgress, isProgressCancellable,0);
    }

    /**
     * Конструктор класса
     *
     * @param context            Context
     * @param resultListener     ResultListener
     * @param needProgress       Boolean
     * @param isProgressCancellable Можно ли отменить ожидание
     * @param timeout            Время на ожидание
     */
    public ApiTask(Context context, ApiListener resultListener, Boolean needProgress, boolean isProgressCancellable, int timeout) {
      mIsProgressCancellable = isProgressCancellable;
      mContext = context;
      // The progress dialog can only be shown when the context is a TaxiCallerActivity. For any
      // other context the dialog is silently skipped, even when needProgress is true.
      if (mContext instanceof TaxiCallerActivity)
        mActivity = (TaxiCallerActivity) mContext;
      mResultListener = resultListener;
      mNeedProgress = needProgress;
      // Double-checked creation of the pool shared by every task subclass. The field is not
      // volatile, so the check outside the lock relies on the lock for correctness. The lock is
      // the concrete subclass's Class object, so two different subclasses do not exclude each
      // other.
      if (mExecutorService == null)
        synchronized (getClass()) {
          if (mExecutorService == null)
            mExecutorService = Executors.newFixedThreadPool(2);
        }
      mTimeout = timeout;
    }

    /**
     * This variant always uses a cancellable dialog and a zero timeout.
     */
    public ApiTask(Context context, ApiListener resultListener, Boolean needProgress, String authToken) {
      this(context, resultListener, needProgress);
      this.mAuthToken = authToken;
    }

    //Метод, в котором выполняется запрос к API
    protected abstract ApiData internalDoInBackground(String param) throws Exception;

    //Метод, вызывающий onResult ResultListener'а (каждый потомок вызывает его со своими параметрами)
    abstract protected void callResultListener(ApiData result);

    //Показывает диалог ожидания перед выполнением запроса
    protected void onPreExecute() {
      // needProgress is a Boolean and is unboxed here, so passing null throws a
      // NullPointerException on the pool thread before the request is made.
      if (mNeedProgress && (null != mActivity)) {
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              // The dialog is created and shown on the UI thread. If showing fails, for example
              // after the activity state has been saved, the field is reset to null so the
              // dismissal step skips it.
              mProgressDialog = new WaitForOrdersDialog();
              mProgressDialog.setCancelable(mIsProgressCancellable);
              mProgressDialog.show(mActivity.getFragmentManager(), null);
            } catch (Exception e) {
              mProgressDialog = null;
              e.printStackTrace();
            }
          }
        });
      }
    }

    /**
     * Метод выполнения задачи в фоновом потоке
     *
     * @param param String
     * @return JSON Object
     */
    protected ApiData doInBackground(String param) {
      // Any exception from the request is printed and swallowed, so failure reaches the listener
      // only as a null result, which getApiCode turns into -1.
      ApiData result = null;
      try {
        result = internalDoInBackground(param);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
    }

    /**
     * Метод, выполнемый при завершении запроса
     * Прячет прогресс диалог
     * @param result ApiData
     */
    protected void onPostExecute(ApiData result) {
      //Скрываем прогресс, если надо и сообщаем подписчику результат работы.
      if (mNeedProgress && (null != mActivity)) {
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              // The field is written by the UI-thread runnable posted in onPreExecute. This
              // runnable is queued after that one on the same thread, so it sees the dialog, or
              // null if showing failed.
              if (mProgressDialog != null) {
                mProgressDialog.dismiss();
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        });
      }
      // The listener is called on the pool thread, not the UI thread, and it is called on failure
      // too, with a null result. A listener that touches views must post to the UI thread itself.
      callResultListener(result);
    }

    /**
     * Запуск задачи в пуле потоков
     *
     * @param param String
     */
    public void execute(String param) {
      // The parameter is kept in a field because run() takes no arguments. execute is meant to be
      // called once per task instance.
      mParam = param;
      // Returns at once: the pre-step, request and post-step all run later on a pool thread via
      // run(). The pool is fixed at two threads, so a third task waits in the queue until one of
      // them finishes.
      mExecutorService.execute(this);
    }

    /**
     * Метод (run) второго уровня. Вызывается потоком с механизмами предварительной и пост работы
     */
    @Override
    public void run() {
      // The order matters: the dialog is posted to the UI thread first, the blocking request runs
      // here on the pool thread, and the dismissal is posted after it. Because both UI posts go
      // through runOnUiThread in that order, the show runs before the dismiss.
      onPreExecute();
      ApiData result = doInBackground(mParam);
      onPostExecute(result);
    }

    /**
     * Метод, возвращающий значение кода ответа
     *
     * @param result JSONObject
     * @return int
     */
    protected int getApiCode(JSONObject result) {
      // NETWORK_ERROR stands for both a null result and a body with no readable integer "code". A
      // real server code is never distinguished from these two cases.
      int apiCode = ApiConst.NETWORK_ERROR;
      if (result != null) {
        try {
          apiCode = result.getInt("code");
        } catch (JSONException e) {
        }
      }
      return apiCode;
    }

  }

  // Базовая задача для запросов к TaxiCaller API
  public static abstract class TmApiTask extends ApiTask<JSONObject, ResultListener> {

    /**
     * Конструктор класса
     *
     * @param context            Context
     * @param resultListener     ResultListener
     * @param needProgress       Boolean
     * @param isProgressCancellable Можно ли отменить ожидание
     * @param timeout            Время на ожидание
     */
    public TmApiTask(Context context, ResultListener resultListener, Boolean needProgress, boolean isProgressCancellable, int timeout) {
      super(context, resultListener, needProgress, isProgressCancellable, timeout);
    }

    public TmApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
      super(context, resultListener, needProgress);
    }

    public TmApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken) {
      super(context, resultListener, needProgress, authToken);
    }


    // Передаёт слушателю код ответа и результат
    protected void callResultListener(JSONObject result) {
      mResultListener.onResult(getApiCode(result), result);
    }
  }

  /**
   * Аутентификация в сервисе - начало
   *
   * @param context      Context
   * @param userName     String
   * @param phoneNumber  String
   * @param resultListener ResultListener
   */
  public static void startAuth(Context context, String userName, String phoneNumber, ResultListener resultListener) {
    TmApiTask startAuthTask = new HttpGetApiTask(context, resultListener, true);
    // The caller passes the user name and phone already URL-encoded.
    startAuthTask.execute(String.format(START_AUTH_URI, getServiceAddress(context), getServicePort(context),
            "name", userName,
            "phone", phoneNumber));
  }


  /**
   * обертка для быстрой аутентификации
   * @param context      Context
   * @param userName     String
   * @param phoneNumber  String
   * @param resultListener ResultListener
     */
  public static void fastAuth(Context context, String userName, String phoneNumber, ResultListener resultListener) {
    TmApiTask fastAuthTask = new HttpGetApiTask(context, resultListener, true);
    fastAuthTask.execute(String.format(FAST_AUTH_URI, getServiceAddress(context), getServicePort(context),
            "name", userName,
            "phone", phoneNumber));
  }

  /**
   * Аутентификация в сервисе - продолжение
   *
   * @param context      Context
   * @param phoneNumber  String
   * @param code         String
   * @param resultListener ResultListener
   */
  public static void finishAuth(Context context, String phoneNumber, String code, ResultListener resultListener) {
    TmApiTask finishAuthTask = new HttpGetApiTask(context, resultListener, true);
    finishAuthTask.execute(String.format(FINISH_AUTH_URI, getServiceAddress(context), getServicePort(context),
            "phone", phoneNumber,
            "code", code));
  }

  /**
   * Проверка аутентификации пользователя
   *
   * @param context      Мой контекст
   * @param phone        Телефон
   * @param authToken    Аутентификационный токен
   * @param resultListener ResultListener
   */
  public static void checkAuth(Context context, String phone, String authToken, ResultListener resultListener) {
    // checkAuth always shows the progress dialog, regardless of the caller.
    TmApiTask checkAuthTask = new HttpGetApiTask(context, resultListener, true, authToken);
    checkAuthTask.execute(String.format(CHECK_AUTH_URI, getServiceAddress(context), getServicePort(context), phone));
  }

  /**
   * Метод получения списка диспетчерских
   *
   * @param context      Контекст
   * @param resultListener ResultListener
   */
  public static void getCrewGroups(Context context, ResultListener resultListener) {
    HttpGetApiTask getCrewGroupsTask = new HttpGetApiTask(context, resultListener, false);
    getCrewGroupsTask.execute(String.format(GET_CREW_GROUPS_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * Метод получения услуг
   *
   * @param context      контекст
   * @param resultListener ResultListener
   */
  public static void getCrewServices(Context context, ResultListener resultListener) {
    HttpGetApiTask getCrewServicesTask = new HttpGetApiTask(context, resultListener, false);
    getCrewServicesTask.execute(String.format(GET_CREW_SERVICES_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * Отправка на сервер данных заказа
   *
   * @param context      контекст
   * @param authToken    авторизационный токен
   * @param orderData    данные заказа
   * @param resultListener ResultListener
   */
  public static void createOrder(Context context, String authToken, JSONObject orderData, ResultListener resultListener) {
    TmApiTask createOrderTask = new HttpPostApiTask(context, resultListener, true, authToken, orderData);
    createOrderTask.execute(String.format(CREATE_ORDER_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * Отправка на сервер данных о маршруте для расчета поездки
   *
   * @param context      контекст
   * @param authToken    авторизационный токен
   * @param orderData    данные заказа
   * @param resultListener ResultListener
   */
  public static void estimateCost(Context context, String authToken, JSONObject orderData, ResultListener resultListener) {
    TmApiTask estimateCostTask = new HttpPostApiTask(context, resultListener, true, authToken, orderData);
    estimateCostTask.execute(String.format(ESTIMATE_COST_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * получение существующих заказов при восстановлении приложения
   *
   * @param context      контекст
   * @param authToken    токен аутентификации
   * @param resultListener ResultListener
   */
  public static void getExistingOrders(Context context, String authToken, ResultListener resultListener) {
    TmApiTask getExistingOrdersTask = new HttpGetApiTask(context, resultListener, false, authToken);
    getExistingOrdersTask.execute(String.format(GET_EXISTING_ORDERS_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * получение информации о заказе
   *
   * @param context       контекст
   * @param orderId       ID заказа
   * @param authToken     токен аутентификации
   * @param isWithDialog  Требуется ли диалоговое окно
   * @param finalListener ResultListener
   */
  public static void getOrder(Context context, String orderId, String authToken, boolean isWithDialog, ResultListener finalListener) {
    HttpGetApiTask getOrderTask = new HttpGetApiTask(context, finalListener, isWithDialog, authToken);
    getOrderTask.execute(String.format(GET_ORDER_URI, getServiceAddress(context), getServicePort(context),
            "order_id", orderId));
  }

  /**
   * Метод отправки информации об оценке
   *
   * @param context      Контекст
   * @param authToken    Токен аутентификации
   * @param rateData     JSONOBject
   * @param resultListener ResultListener
   */
  public static void sendFeedback(Context context, String authToken, JSONObject rateData, ResultListener resultListener) {
    TmApiTask sendFeedbackTask = new HttpPostApiTask(context, resultListener, true, authToken, rateData);
    sendFeedbackTask.execute(String.format(FEEDBACK_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * Метод получения информации об офисе
   *
   * @param context      контекст
   * @param showProgress should we show the progress dialog
   * @param finalListener  ResultListener
   */
  public static void getOfficeInfo(Context context, boolean showProgress, ResultListener finalListener) {
    TmApiTask getOfficeInfoTask = new HttpGetApiTask(context, finalListener, showProgress);
    getOfficeInfoTask.execute(String.format(ABOUT_OFFICE_URI, getServiceAddress(context), getServicePort(context)));
  }

  // Альтернативный метод получения информции об офисе
  public static void getCustomOfficeInfo(Context context, String taxiKey, int time, ResultListener keyFinalListener) {
    // The key passed here replaces the one from ServiceListProvider, so it asks a specific taxi
    // service about its office. The dialog cannot be cancelled and the caller's time is used as
    // the request timeout.
    TmApiTask getCustomOfficeInfoTask = new HttpGetApiTask(context, keyFinalListener, true, false, time, taxiKey);
    getCustomOfficeInfoTask.execute(String.format(ABOUT_OFFICE_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * Метод получения версии новостей
   *
   * @param context      Контекст
   * @param showProgress should we show the progress dialog?
   * @param finalListener  ResultListener
   */
  public static void getNewsVersion(Context context, boolean showProgress, ResultListener finalListener) {
    TmApiTask getNewsVersionTask = new HttpGetApiTask(context, finalListener, showProgress);
    getNewsVersionTask.execute(String.format(GET_NEWS_VERSION_URI, getServiceAddress(context), getServicePort(context)));
  }


  /**
   * Метод получения новостей
   *
   * @param context      Контекст
   * @param showProgress should we show the progress dialog?
   * @param finalListener  ResultListener
   */
  public static void getNews(Context context, boolean showProgress, ResultListener finalListener) {
    TmApiTask getNewsTask = new HttpGetApiTask(context, finalListener, showProgress);
    getNewsTask.execute(String.format(GET_NEWS_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * Метод отмены заказа
   *
   * @param context      Контекст
   * @param authToken    токен аутентификации
   * @param rejectData   данные для отмены заказа
   * @param resultListener ResultListener
   */
  public static void rejectOrder(Context context, String authToken, JSONObject rejectData, ResultListener resultListener) {
    TmApiTask rejectOrderTask = new HttpPostApiTask(context, resultListener, true, authToken, rejectData);
    rejectOrderTask.execute(String.format(REJECT_ORDER_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * Метод обратного геокодирования через Яндекс
   *
   * @param context         контекст
   * @param addressToSearch адрес для поиска
   * @param latitude        широта
   * @param longitude       долгота
   * @param viewportLat     ширина обзора
   * @param viewportLon     высота обзора
   * @param finalListener   ResultListener
   * @throws UnsupportedEncodingException
   */
  public static void reverseGeoCodeWithYandex(Context context, String addressToSearch, double latitude, double longitude, double viewportLat, double viewportLon,
                                              ResultListener finalListener) throws UnsupportedEncodingException {
    HttpExternalGetApiTask geocodeFrameTask = new HttpExternalGetApiTask(context, finalListener, false);
    // Locale.ENGLISH forces '.' as the decimal separator, so the coordinates are not written as
    // "55,75" under a Russian locale. Longitude comes first: for example, lat 55.75 and lon 37.62
    // give ll=37.620000%2C55.750000. The "%%2C" in the format becomes an encoded comma.
    geocodeFrameTask.execute(String.format(Locale.ENGLISH, YANDEX_REVERSE_GEO_CODE_URI, URLEncoder.encode(addressToSearch, "UTF-8"), longitude, latitude, viewportLon, viewportLat,
            context.getString(R.string.geocoder_address)));
  }

  /**
   * функция конвертации логических значений в значение для API
   *
   * @param value логическое значение
   * @return true или false
   */
  private static String toApiParam(boolean value) {
    // The server expects the literal words "true" and "false" in the query string.
    return value ? "true" : "false";
  }

  /**
   * Метод обратного геокодирования через Zenrenix
   *
   * @param context          контекст
   * @param authToken        токен аутентификации
   * @param getStreets       искать улицы
   * @param getPoints        искать точки
   * @param getHouses        искать дома
   * @param street           улица
   * @param maxAddressesCount максимальное количество выводимых адресов
   * @param finalListener    ResultListener
   * @throws UnsupportedEncodingException
   */
  public static void reverseGeoCodeWithZenreNix(Context context, String authToken, boolean getStreets, boolean getPoints, boolean getHouses,
                                                  String street, int maxAddressesCount, ResultListener finalListener) throws UnsupportedEncodingException {
    HttpGetApiTask geocodeTask = new HttpGetApiTask(context, finalListener, false, authToken);
    // The street is URL-encoded as UTF-8; a null street throws a NullPointerException here on the
    // caller's thread, before any task runs.
    geocodeTask.execute(String.format(ZENRENIX_REVERSE_GEO_CODE_URI, getServiceAddress(context), getServicePort(context), toApiParam(getStreets), toApiParam(getPoints),
            toApiParam(getHouses), URLEncoder.encode(street, "UTF-8"), maxAddressesCount));
  }

  /**
   * Метод обратного геокодирования через Zenrenix с дополнительными параметрами
   *
   * @param context          контекст
   * @param authToken        токен аутентификации
   * @param getStreets       искать улицы
   * @param getPoints        искать точки
   * @param getHouses        искать дома
   * @param street           улица
   * @param house            дом
   * @param city             город
   * @param maxAddressesCount максимальное количество выводимых адресов
   * @param finalListener    ResultListener
   * @throws UnsupportedEncodingException
   */
  public static void reverseGeoCodeWithZenreNix(Context context, String authToken, boolean getStreets, boolean getPoints, boolean getHouses,
                                                  String street, String house, String city, int maxAddressesCount, ResultListener finalListener) throws UnsupportedEncodingException {
    HttpGetApiTask geocodeTask = new HttpGetApiTask(context, finalListener, false, authToken);
    // House and city are optional: null becomes an empty parameter value, and the parameter is
    // still sent. The street must be non-null, as in the shorter overload.
    geocodeTask.execute(String.format(ZENRENIX_REVERSE_GEO_CODE_WITH_OPTIONAL_PARAMETERS_URI, getServiceAddress(context), getServicePort(context), toApiParam(getStreets),
            toApiParam(getPoints), toApiParam(getHouses), URLEncoder.encode(street, "UTF-8"), house != null ? URLEncoder.encode(house, "UTF-8") : "",
            city != null ? URLEncoder.encode(city, "UTF-8") : "", maxAddressesCount));
  }

  /**
   * Метод прямого геокодирования через Яндекс
   *
   * @param context       контекст
   * @param latitude      широта
   * @param longitude     долгота
   * @param finalListener ResultListener
   */
  public static void forwardGeoCodeWithYandex(Context context, double latitude, double longitude, ResultListener finalListener) {
    HttpExternalGetApiTask geocodeTask = new HttpExternalGetApiTask(context, finalListener, false);
    // Longitude is written before latitude, and Locale.ENGLISH keeps '.' as the decimal separator,
    // as in the reverse Yandex request.
    geocodeTask.execute(String.format(Locale.ENGLISH, YANDEX_FORWARD_GEO_CODE_URI, longitude, latitude, context.getString(R.string.geocoder_address)));
  }

  /**
   * Метод прямого геокодирования через Таxiмастер
   *
   * @param context       контекст
   * @param authToken     токен аутентификации
   * @param param         параметры запроса
   * @param finalListener ResultListener
   */
  public static void forwardGeoCodeWithZenreNix(Context context, String authToken, JSONObject param, ResultListener finalListener) {
    HttpPostApiTask geocodeTask = new HttpPostApiTask(context, finalListener, false, authToken, param);
    geocodeTask.execute(String.format(ZENRENIX_FORWARD_GEO_CODE_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * Returns time on server to specified result listener
   * @param context context used for zenrenix API
   * @param finalListener listener that handles call result
   */
  public static void getServerTime(Context context, ResultListener finalListener) {
    getServerTime(context, finalListener, false);
  }

  /**
   * Returns time on server to specified result listener
   * @param context context used for zenrenix API
   * @param finalListener listener that handles call result
   * @param needProgress Should progress dialog box be shown
   */
  public static void getServerTime(Context context, ResultListener finalListener, boolean needProgress) {
    TmApiTask getServerTimeTask = new HttpGetApiTask(context, finalListener, needProgress);
    getServerTimeTask.execute(String.format(GET_SERVER_TIME_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * The caller controls whether the dialog can be cancelled and sets the request timeout.
   */
  public static void getServerTime(Context context, ResultListener finalListener, boolean needProgress, boolean isCancellable, int timeOut) {
    HttpGetApiTask getServerTimeTask = new HttpGetApiTask(context, finalListener, needProgress,isCancellable, timeOut);
    getServerTimeTask.execute(String.format(GET_SERVER_TIME_URI, getServiceAddress(context), getServicePort(context)));
  }

  public static void getOptions(Context context, ResultListener finalListener) {
    TmApiTask getOptionsTask = new HttpGetApiTask(context, finalListener, false);
    getOptionsTask.execute(String.format(GET_OPTIONS_URI, getServiceAddress(context), getServicePort(context)));
  }

  public static void getCustomization(Context context, ResultListener finalListener) {
    // Uses the same options endpoint as getOptions, but with a non-cancellable dialog setting and
    // a timeout taken from the check_connection_timeout resource. The dialog itself appears only
    // when needDialog is true, and here needDialog is false.
    TmApiTask getCustomizationTask = new HttpGetApiTask(context, finalListener, false, false, context.getResources().getInteger(R.integer.check_connection_timeout));
    getCustomizationTask.execute(String.format(GET_OPTIONS_URI, getServiceAddress(context), getServicePort(context)));
  }

  //Адрес сервиса из ресурсов (запоминается при первом обращении)
  private static String getServiceAddress(Context context) {
    // Not synchronized: concurrent first calls may both read the resource, which gives the same
    // value.
    if (serviceAddress == null) {
      serviceAddress = context.getString(R.string.service_address);
    }
    return serviceAddress;
  }

  //Порт сервиса из ресурсов (запоминается при первом обращении)
  private static String getServicePort(Context context) {
    if (servicePort == null) {
      servicePort = context.getString(R.string.service_port);
    }
    return servicePort;
  }

  // метод инициализации для тестов. позволяет инициализировать порт и адрес сервиса
  // public только для тестов
  public static void testInit(SettingsProvider defaultProvider) {
    // Replaces the cached host and port, so every later request goes to the provider's
    // "server_address" and "server_port" instead of the resource values.
    serviceAddress = defaultProvider.getStringSetting("server_address");
    servicePort = defaultProvider.getStringSetting("server_port");
  }

  //Получение информации о балансе клиента
  public static void getBalanceInfo(Context context, String authToken, boolean needDialog, ResultListener finalListener) {
    HttpGetApiTask getBalanceTask = new HttpGetApiTask(context, finalListener, needDialog, authToken);
    getBalanceTask.execute(String.format(GET_BALANCE_URI, getServiceAddress(context), getServicePort(context)));
  }

  /**
   * Задача для выполнения POST запроса
   */
  public static class HttpPostApiTask extends TmApiTask {
    // Тело запроса
    private JSONObject mBody;

    /**
     * Конструктов класса
     *
     * @param context       контекст
     * @param taxiListener  ResultListener
     * @param needDialog    нужен ли диалог
     * @param authToken     токен аутентификации
     * @param param         параметр (входные данные запроса)
     */
    public HttpPostApiTask(Context context, ResultListener taxiListener, Boolean needDialog, String authToken, JSONObject param) {
      super(context, taxiListener, needDialog, authToken);
      mBody = param;
    }

    protected JSONObject internalDoInBackground(String param) throws URISyntaxException, IOException, JSONException {
      // The program key is read when the request runs, not when the task is built as in
      // HttpGetApiTask. A key change in between therefore affects POST requests but not GET
      // requests.
      return HttpUtils.callPost(param, mAuthToken, mBody, ServiceListProvider.instance().getLastProgramKey());
    }
  }


  /**
   * Задача для выполнения GET запроса
   */
  public static class HttpGetApiTask extends TmApiTask {

    /**
     * Конструктор запроса
     * @param context контекст
     * @param taxiListener ResultListener
     * @param needDialog нужно ли показывать окно ожидания
     * @param authToken токен аутентификации
     */
    public HttpGetApiTask(Context context, ResultListener taxiListener, Boolean needDialog, String authToken) {
      super(context, taxiListener, needDialog, authToken);
      setProgramKey();
    }

    /**
     * Конструктор без токена
     * @param context Контекст
     * @param taxiListener ResultListener
     * @param needDialog Нужен ли диалог
     */
    public HttpGetApiTask(Context context, ResultListener taxiListener, Boolean needDialog) {
      super(context, taxiListener, needDialog);
      setProgramKey();
    }

    public HttpGetApiTask(Context context, ResultListener taxiListener, Boolean needDialog, boolean isCancellable, int timeOut) {
      super(context, taxiListener, needDialog, isCancellable, timeOut);
      setProgramKey();
    }

    // конструктор с таймаутом и явно заданным ключом программы
    public HttpGetApiTask(Context context, ResultListener taxiListener, Boolean needDialog, boolean isCancellable, int timeOut, String key) {
      super(context, taxiListener, needDialog, isCancellable, timeOut);
      // setProgramKey is deliberately not called, so the explicit key is not overwritten by the
      // last key stored in ServiceListProvider.
      mProgramKey = key;
    }

    private String mProgramKey;

    private void setProgramKey() {
      // Captured at construction, so a GET task keeps the key that was current when it was
      // created, even if it runs later.
      mProgramKey = ServiceListProvider.instance().getLastProgramKey();
    }

    @Override
    protected JSONObject internalDoInBackground(String param) throws URISyntaxException, IOException, JSONException {
      // A timeout of 0 is passed as is whenever a constructor without a timeout was used.
      return HttpUtils.callGet(param, mAuthToken, mProgramKey, getAppId(), mTimeout);
    }

    private String getAppId() {
      return AppIdProvider.getAppId(mContext);
    }
  }

  /**
   * Задача для GET запросов к внешним сервисам (Яндекс и т.п.).
   */
  public static class HttpExternalGetApiTask extends TmApiTask {
    public HttpExternalGetApiTask(Context context, ResultListener taxiListener, Boolean needDialog) {
      super(context, taxiListener, needDialog);
    }

    protected JSONObject internalDoInBackground(String param) throws URISyntaxException, IOException, JSONException {
      return HttpUtils.callExternalGet(param);
    }

    @Override
    protected int getApiCode(JSONObject result) {
      // External services return no "code" field, so any non-null body counts as success (0) and
      // only a null result counts as failure (NETWORK_ERROR).
      return ((result == null) ? ApiConst.NETWORK_ERROR : 0);
    }
  }
}
