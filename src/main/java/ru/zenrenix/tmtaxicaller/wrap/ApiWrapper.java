/*
 * Turns the callback-based ApiCaller requests of the taxi client into typed operations. Each
 * public method reads what it needs from SettingsProvider (auth token, phone, user name), builds a
 * JSON body or parameter set, and passes ApiCaller a ResultListener. That listener parses the
 * reply's "data" object into domain objects (Order, GeoInfo, News, BalanceInfo, address items) and
 * then calls the caller's listener. Most failures are shown through MessageProvider unless a
 * listener takes them over. The auth token is the shared state: fastAuth and finishAuth write it
 * into settings and the order, balance and address requests read it fresh on each call; SMS code
 * requests are rate limited through a static last-request time mirrored in settings.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.EmptyGeoInfo;
import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderStatistics;
import ru.zenrenix.tmtaxicaller.domain.OrderedCrewInfo;
import ru.zenrenix.tmtaxicaller.domain.StopAddress;
import ru.zenrenix.tmtaxicaller.domain.StopOver;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.DateTimeUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;

/**
 * All members are static, so the static fields below are the class's only state and are shared by
 * every caller in the process.
 */
public class ApiWrapper {

	// минимальное время между запросами на авторизацию
	private static final long MIN_SMS_REQUEST_INTERVAL_IN_SECONDS = 180;
	/**
	 * Used to split a remaining wait in seconds into whole minutes and leftover seconds for the
	 * warning texts.
	 */
	private static final long SECONDS_PER_MINUTE = 60;

	/**
	 * Time of the last SMS code request. It is null until startAuth sets it or a check loads it
	 * from SettingsProvider; once loaded it is not read from settings again.
	 */
	private static Date mLastSmsRequestTime = null;
	/**
	 * Shared empty result given to address suggestion listeners when the server search fails. The
	 * same instance goes to every such listener, so a listener that added to it would change what
	 * later failures return.
	 */
	private static final List<DbAndTMAddresses.AddressItem> emptyList = new ArrayList<>();

	/**
	 * Interactive auth check. With no stored token it opens the profile screen for login. With a
	 * token it asks the server to validate it; on any error it shows the error and opens the
	 * profile screen to request a new SMS code. A successful validation does nothing further.
	 */
	public static void checkAuth(final Activity activity) {
		final SettingsProvider settings = new SettingsProvider(activity);
		
		String authToken = settings.getAuthToken();
		String phone = settings.getPhoneNumber();
		if (authToken.equals("")) {
			requestAuthInfo(activity);
		} else {
			// The phone is normalized with cleanPhoneNumber before sending, as in every auth
			// request in this class.
			ApiCaller.checkAuth(activity, StringUtils.cleanPhoneNumber(phone), authToken, new ApiCaller.ResultListener() {
                @Override
				public void onResult(int errorCode, JSONObject data) {
					if (errorCode != 0) {
						MessageProvider.showError(activity, errorCode, data);
						requestAuthCode(activity);
					}
				}
			});
		}
	}

	/**
	 * Non-interactive variant that opens no screens. No token and no phone reports success right
	 * away. No token but a phone tries fastAuth. A stored token is validated first, with fastAuth
	 * as the fallback when the server rejects it. Each success after a server call flags the
	 * balance for refresh.
	 */
	public static void silentCheckAuth(final Context context, final CheckAuthListener listener) {
		// если имеется действующий токен авторизации,то получать другой не нужно
		final SettingsProvider settings = new SettingsProvider(context);
		String token = settings.getAuthToken();

		String phone = settings.getPhoneNumber();
		if (StringUtils.isEmpty(token)) {
			// With neither token nor phone there is nothing to authenticate with, so the listener
			// is told success rather than an error.
			if (StringUtils.isEmpty(phone))
				listener.onSuccess();
			else
				callFastAuthForSilentCheck(context, listener);
		} else {
			// проверяем валидность текущего токена авторизации, и если он более не служит, пытаемся его обновить
			ApiCaller.checkAuth(context, StringUtils.cleanPhoneNumber(phone), token, new ApiCaller.ResultListener() {

				@Override
				public void onResult(int errorCode, JSONObject data) {
					if (errorCode != 0) {
						// A rejected token is not reported to the listener; a new one is requested
						// from the stored name and phone instead.
						callFastAuthForSilentCheck(context, listener);
					}
					else {
						// Flags BalanceProvider to reload the balance after a confirmed login.
						BalanceProvider.instance().setNeedRefresh(true);
						listener.onSuccess();
					}
				}
			});
		}
	}

	/**
	 * Adapts FinishAuthListener to CheckAuthListener. onBeforeUpdateToken has no work here, and
	 * errors go straight to the caller's onError. The true returned from onError is not read by
	 * fastAuth, so this path shows no message of its own.
	 */
	private static void callFastAuthForSilentCheck(final Context context, final CheckAuthListener listener) {
		ApiWrapper.fastAuth(context, new FinishAuthListener() {

			@Override
			public void onBeforeUpdateToken() {
			}

			@Override
			public void onSuccess() {
				BalanceProvider.instance().setNeedRefresh(true);
				listener.onSuccess();
			}

			@Override
			public boolean onError(int errorCode) {
				listener.onError(errorCode);
				return true;
			}
		});
	}

	/**
	 * Opens the profile screen flagged with DO_LOGIN. It is started without a request code, so
	 * nothing comes back to the caller.
	 */
	private static void requestAuthInfo(Context context) {
		Intent intent = new Intent(context, EditProfileActivity.class);
		intent.putExtra(ActivityUtils.DO_LOGIN, true);
		context.startActivity(intent);
	}

	/**
	 * Opens the profile screen flagged with DO_AUTH_REQUEST. It takes an Activity because the
	 * screen is started for a result.
	 */
	public static void requestAuthCode(Activity context) {
		Intent intent = new Intent(context, EditProfileActivity.class);
		intent.putExtra(ActivityUtils.DO_AUTH_REQUEST, true);
		// The result of the profile screen comes back to the activity with AUTH_REQUEST.
		context.startActivityForResult(intent, ActivityUtils.AUTH_REQUEST);
	}

	/**
	 * The two crew lookups share getCrewDataListener and differ only in which array is read from
	 * "data": crew_groups here, crew_props for services.
	 */
	public static void getCrewGroups(final Context context, final GetCrewDataListener getCrewGroupsListener) {
		ApiCaller.getCrewGroups(context, getCrewDataListener(context, "crew_groups", getCrewGroupsListener));
	}

	public static void getCrewServices(final Context context, final GetCrewDataListener getCrewServicesListener) {
		ApiCaller.getCrewServices(context, getCrewDataListener(context, "crew_props", getCrewServicesListener));
	}

	/**
	 * Builds the reply handler for crew lookups. On success it passes data.<dataAttribute> as a
	 * JSONArray. A missing or non-array attribute is only logged, and the listener is not called.
	 * Any error code is shown to the user, and the listener is again not called.
	 */
	private static ApiCaller.ResultListener getCrewDataListener(final Context context,
																final String dataAttribute,
																final GetCrewDataListener getCrewDataListener) {
		return new ApiCaller.ResultListener() {

			@Override
			public void onResult(int errorCode, JSONObject result) {
				if (errorCode == 0) { // ок, данные крю
					try {
						JSONArray crewDataList = result.getJSONObject("data").getJSONArray(dataAttribute);
						getCrewDataListener.onResult(crewDataList);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					MessageProvider.showError(context, errorCode, result);
				}
			}
		};
	}

	/**
	 * Serializes the order with convertOrderToJson and sends it with the stored token. On success
	 * it hands back the numeric order_id. If order_id cannot be read, the exception is logged and
	 * both the listener and the history update are skipped.
	 */
	public static void createNewOrder(final Context context, final Order order,
			final CreateOrderListener createOrderListener) {

		JSONObject obj = convertOrderToJson(order);
		ApiCaller.createOrder(context, getAuthToken(context), obj, new ApiCaller.ResultListener() {

            @Override
            public void onResult(int errorCode, JSONObject result) {
                if (errorCode == 0) {
                    try {
                        int orderId = result.getJSONObject("data").getInt("order_id");
                        createOrderListener.onResult(orderId);
						// Runs after the listener returns, so addresses reach history only for
						// orders the server accepted.
						addAddressesToLastHistory(context, order);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    MessageProvider.showError(context, errorCode, result);
                }
            }
        });
	}
	
	/**
	 * Sends the same body that createNewOrder would send, and passes the server's data.cost on as
	 * a double. Server errors are shown; on server or parse errors the listener is not called.
	 */
	public static void estimateCost(final Context context, final Order order,
			final CostEstimationListener costEstimationListener) {


		JSONObject obj = convertOrderToJson(order);
		ApiCaller.estimateCost(context, getAuthToken(context), obj, new ApiCaller.ResultListener() {

            @Override
            public void onResult(int errorCode, JSONObject result) {
                if (errorCode == 0) {
                    try {
                        double cost = result.getJSONObject("data").getDouble("cost");
                        costEstimationListener.onResult(cost);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    MessageProvider.showError(context, errorCode, result);
                }
            }
        });
	}

	/**
	 * Saves the route's addresses to recent history in route order: from, then each stop, then to.
	 * Null addresses and addresses without a SuggestItem are skipped. applyUpdates is called once,
	 * after all adds.
	 */
	private static void addAddressesToLastHistory(Context context, Order order) {
		HistoryProvider hp = new HistoryProvider(context);

		if (!order.getFrom().isNull()) {
			SuggestItem from = order.getFrom().getSuggestItem();
			if (from != null)
				hp.add(from);
		}
		for (Address one : order.getStopOver().getStops()) {
			if (!one.isNull()) {
				SuggestItem stop = one.getSuggestItem();
				if (stop != null)
					hp.add(stop);
			}
		}
		if (!order.getTo().isNull()) {
			SuggestItem to = order.getTo().getSuggestItem();
			if (to != null)
				hp.add(to);
		}

		hp.applyUpdates();
	}

	/**
	 * Fetches the user's orders and passes on those still in process, as filtered by
	 * convertOrderListFromJson.
	 */
	public static void getExistingOrders(final Context context, final GetOrderListListener getOrdersListener) {

		ApiCaller.getExistingOrders(context, getAuthToken(context), new ApiCaller.ResultListener() {
			
			@Override
			public void onResult(int errorCode, JSONObject result) {
				if (errorCode == 0) {
					// Null when the reply lacks data.orders, so listeners receive a null array in
					// that case.
					Order[] orders = convertOrderListFromJson(context, result);
					getOrdersListener.onResult(orders);
				} else {
					// AUTH_ERROR is passed to the listener without a message to the user; every
					// other error also shows one.
					if (errorCode != ApiConst.AUTH_ERROR)
						MessageProvider.showError(context, errorCode, result);
					getOrdersListener.onError(errorCode);
				}
			}
		});
	}
	
	/**
	 * Loads the full details of one order. If data is missing, the listener is not called. If the
	 * detail conversion fails inside, the listener receives null. On a server error the listener
	 * decides: onError returning false asks for the default error message, and returning true
	 * suppresses it.
	 */
	public static void getOrder(final Context context, String orderId, boolean needProgress,
			final GetOrderListener getOrderListener) {
		ApiCaller.getOrder(context, orderId, getAuthToken(context), needProgress, new ApiCaller.ResultListener() {
			
			@Override
			public void onResult(int errorCode, JSONObject result) {
				if (errorCode == 0) {
					try {
						Order order = convertOrderDetailsFromJson(context, result.getJSONObject("data"));
						getOrderListener.onResult(order);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} else {
					if (!getOrderListener.onError(errorCode, result))
						MessageProvider.showError(context, errorCode, result);
				}
			}
		});
	}

	/**
	 * Sends a rating for an order and shows a fixed confirmation on success; there is no listener.
	 * orderId must parse as an int, because Integer.parseInt throws NumberFormatException to the
	 * caller for any other text.
	 */
	public static void sendFeedback(final Context context, String orderId, int rating) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("order_id", Integer.parseInt(orderId));
			jsonObject.put("rating", rating);
			ApiCaller.sendFeedback(context, getAuthToken(context), jsonObject, new ApiCaller.ResultListener() {

                @Override
                public void onResult(int errorCode, JSONObject result) {
					if (errorCode == 0) { // отвечаем что все гуд
						MessageProvider.showMessage(context, R.string.feedbackSentInfo);
					}
					else {
						MessageProvider.showError(context, errorCode, result);
					}
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Passes the office data object to the listener unchanged. A success reply with a null body
	 * calls nothing, and a body without data is only logged.
	 */
	public static void getOfficeInfo(final Context context, final SimpleDataListener dataListener) {
		ApiCaller.getOfficeInfo(context, false, new ApiCaller.ResultListener() {

            @Override
            public void onResult(int errorCode, JSONObject result) {
			if (errorCode == 0) // ок, все гуд, можно возвращать данные
            {
                try {
					if (result != null) {
						JSONObject office = result.getJSONObject("data");
						dataListener.onResult(office);
					}
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
				MessageProvider.showError(context, errorCode, result);
			}

            }
        });
	}
	
	/**
	 * Two-step fetch. It first reads the current news version; onVersion returning true stops
	 * there, and returning false fetches the news list and delivers it with that version. A parse
	 * failure at either step calls onNews(-1, null). A failed version request shows the error and
	 * calls neither listener method.
	 */
	public static void getNews(final Context context, final NewsListener newsListener) {
		ApiCaller.getNewsVersion(context, false, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int errorCode, JSONObject result) {
                if (errorCode == 0) {
                    // получили версию новостей.
                    try {
                        // Declared final so the nested callback can pass the same version to
                        // onNews.
                        final int actualVersion = result.getJSONObject("data").getInt("version");

                        if (!newsListener.onVersion(actualVersion)) {
                            // получаем сами новости
                            ApiCaller.getNews(context, false, new ApiCaller.ResultListener() {
                                @Override
                                public void onResult(int errorCode, JSONObject result) {
                                    try {
                                        newsListener.onNews(actualVersion, convertNewsFromJson(result.getJSONObject("data").getJSONArray("news")));
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                        newsListener.onNews(-1, null);
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        newsListener.onNews( -1, null);
                    }
                } else {
                    MessageProvider.showError(context, errorCode, result);
                }
            }
        });
    }
	
	/**
	 * Cancels an order by id. orderId must parse as an int, as in sendFeedback. On success it
	 * shows a confirmation and then calls the listener. On error only the message is shown and the
	 * listener is not called.
	 */
	public static void rejectOrder(final Context context, String orderId, final OrderRejectListener resultListener) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("order_id", Integer.parseInt(orderId));
			ApiCaller.rejectOrder(context, getAuthToken(context), jsonObject, new ApiCaller.ResultListener() {
				
				@Override
				public void onResult(int errorCode, JSONObject result) {
					if (errorCode == 0) {
						MessageProvider.showMessage(context, R.string.orderRejectedInfo);
						resultListener.onResult();
					}
					else {
						MessageProvider.showError(context, errorCode, result);
					}
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Requests an SMS auth code for the stored name and phone, subject to the rate limit. A
	 * request within MIN_SMS_REQUEST_INTERVAL_IN_SECONDS of the last one shows the wait warning
	 * and calls onTooOftenSmsQuery without contacting the server. The name is URL-encoded as
	 * UTF-8. resultListener may be null.
	 */
	public static void startAuth(final Context context, final StartAuthListener resultListener) {

		// Passing true makes the check show the remaining-time warning itself; the listener
		// callback comes on top of it.
		if (!checkRequestSmsTime(context, true)) {
			if (resultListener != null)
				resultListener.onTooOftenSmsQuery();
			return;
		}

		final SettingsProvider settings = new SettingsProvider(context);
		String phone = settings.getPhoneNumber();
		String name = settings.getUserName();
		
		try {
			ApiCaller.startAuth(context, URLEncoder.encode(name, "utf-8"), StringUtils.cleanPhoneNumber(phone), new ApiCaller.ResultListener() {
				
				@Override
				public void onResult(int errorCode, JSONObject result) {
					if (errorCode == 0) {
						// A listener returning true from onSuccess has handled the feedback
						// itself, so the default confirmation is skipped. With a null listener the
						// default message is shown.
						boolean needDefaultMessage = true;
						if (resultListener != null)
							needDefaultMessage = !resultListener.onSuccess();

                        if (needDefaultMessage)
							MessageProvider.showMessage(context, R.string.codeRequestedSuccessfully);
					}
					else {
						MessageProvider.showError(context, errorCode, result);
					}
				}
			});
		} catch (UnsupportedEncodingException e1) {
			MessageProvider.showError(context, -1, null);
		}
		
		// Recorded when the request is issued, not when the reply arrives, so a failed or rejected
		// request still starts the waiting window. The time goes both to the static field and to
		// settings, which checkRequestSmsTime reads when the field is null.
		mLastSmsRequestTime = new Date();
		setLastSmsRequestTimeInCache(context, mLastSmsRequestTime);
	}

	/**
	 * Gets a new token without an SMS code, from the stored name and phone. On success the steps
	 * run in a fixed order: onBeforeUpdateToken, then the token is written, then the balance flag
	 * is set, then onSuccess. Server errors go to onError with no message shown here. If the reply
	 * lacks data.auth_token, the error is only logged and onSuccess is not called.
	 */
	public static void fastAuth(final Context context, final FinishAuthListener resultListener) {
		final SettingsProvider settings = new SettingsProvider(context);
		String phone = settings.getPhoneNumber();
		String name = settings.getUserName();
		
		try {
			ApiCaller.fastAuth(context, URLEncoder.encode(name, "utf-8"), StringUtils.cleanPhoneNumber(phone), new ApiCaller.ResultListener() {
				
				@Override
				public void onResult(int errorCode, JSONObject result) {
					if (errorCode == 0) {
						try {
							resultListener.onBeforeUpdateToken();
							writeAuthToken(settings, result);
							BalanceProvider.instance().setNeedRefresh(true);
							resultListener.onSuccess();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					else {
						// сообщаем об ошибке вызывающей стороне
						resultListener.onError(errorCode);
					}
				}
			});
		} catch (UnsupportedEncodingException e1) {
			MessageProvider.showError(context, -1, null);
		}
	}

	/**
	 * Reads data.auth_token. If it is missing, JSONException is thrown before setAuthToken, so the
	 * stored token stays as it was.
	 */
	private static void writeAuthToken(final SettingsProvider settings, JSONObject result) throws JSONException {
		String token = result.getJSONObject("data").getString("auth_token");
		settings.setAuthToken(token);
	}

	private static void setLastSmsRequestTimeInCache(final Context context, Date time) {
		SettingsProvider settings = new SettingsProvider(context);
		settings.setLastSmsRequestTime(time);
	}

	/**
	 * Exchanges the SMS code for a token; resultListener may be null. INVALID_AUTH_CODE goes to
	 * the listener's onError without a message. Other server errors show a message and do not
	 * reach the listener. A success reply without the token shows a generic error (-1), after
	 * onBeforeUpdateToken has already run.
	 */
	public static void finishAuth(final Context context, String code, final FinishAuthListener resultListener) {

		final SettingsProvider settings = new SettingsProvider(context);
		String phone = settings.getPhoneNumber();

		ApiCaller.finishAuth(context, StringUtils.cleanPhoneNumber(phone), code, new ApiCaller.ResultListener() {

            @Override
            public void onResult(int errorCode, JSONObject result) {

                if (errorCode == 0) {
                    try {
                        if (resultListener != null)
                            resultListener.onBeforeUpdateToken();
                        writeAuthToken(settings, result);
                        BalanceProvider.instance().setNeedRefresh(true);
                        if (resultListener != null)
                            resultListener.onSuccess();
                    } catch (JSONException e) {
                        MessageProvider.showError(context, -1, result);
                    }
                } else if (errorCode == ApiConst.INVALID_AUTH_CODE) {
                    if (resultListener != null)
                        resultListener.onError(errorCode);
                } else {
                    MessageProvider.showError(context, errorCode, result);
                }
            }
        });
	}

	/**
	 * Returns true when no SMS request is recorded, or when at least
	 * MIN_SMS_REQUEST_INTERVAL_IN_SECONDS have passed. Example: a request 100 s ago gives timeSpan
	 * 100, so 80 s remain, shown as 80/60 = 1 minute and 80%60 = 20 seconds. If the clock is set
	 * back, timeSpan goes negative and the shown wait exceeds 180 s.
	 */
	public static boolean checkRequestSmsTime(final Context context, boolean showMessageOnInvalidTime) {
		if (mLastSmsRequestTime == null) {
			mLastSmsRequestTime = getLastSmsRequestTimeFromCache(context);

			if (mLastSmsRequestTime == null)
				return true;
		}

		Date now = new Date();
		// Integer division truncates, so 179.9 s counts as 179 and still blocks.
		long timeSpan = (now.getTime() - mLastSmsRequestTime.getTime()) / DateTimeUtils.MSECS_PER_SECOND;
		boolean result = timeSpan >= MIN_SMS_REQUEST_INTERVAL_IN_SECONDS;

		if (!result) {
			long minuteSpan = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - timeSpan) / SECONDS_PER_MINUTE;
			long secondSpan = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - timeSpan) % SECONDS_PER_MINUTE;
			if (showMessageOnInvalidTime)
				MessageProvider.showMessage(context, R.string.warningSmsTooOften, minuteSpan, secondSpan);
		}

		return result;
	}

	private static Date getLastSmsRequestTimeFromCache(final Context context) {
		SettingsProvider settings = new SettingsProvider(context);
		return settings.getLastSmsRequestTime();
	}

	/**
	 * Same arithmetic as checkRequestSmsTime, but returns text instead of a flag. It returns null
	 * when nothing is recorded or the interval has passed; otherwise it returns invalidCodeMessage
	 * formatted with the minutes and seconds left.
	 */
	public static String getRequestSmsTimeString(final Context context) {

		if (mLastSmsRequestTime == null) {
			mLastSmsRequestTime = getLastSmsRequestTimeFromCache(context);

			if (mLastSmsRequestTime == null)
				return null;
		}

		Date now = new Date();
		long timeSpan = (now.getTime() - mLastSmsRequestTime.getTime()) / DateTimeUtils.MSECS_PER_SECOND;
		boolean result = timeSpan >= MIN_SMS_REQUEST_INTERVAL_IN_SECONDS;

		if (!result) {
			long minuteSpan = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - timeSpan) / SECONDS_PER_MINUTE;
			long secondSpan = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - timeSpan) % SECONDS_PER_MINUTE;
			return context.getString(R.string.invalidCodeMessage, minuteSpan, secondSpan);
		}

		return null;
	}

	/**
	 * Parses a news array. An entry with a missing field, or a create_time not in
	 * ApiConst.DATE_TIME_FORMAT, is logged and skipped; the others keep array order. A null array
	 * gives an empty list, never null.
	 */
	public static List<News> convertNewsFromJson(JSONArray news) {
        // A new formatter is created per call rather than shared, since SimpleDateFormat instances
        // are not thread-safe.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT);
		ArrayList<News> result = new ArrayList<News>();

		if (news != null) {
			for (int i = 0; i < news.length(); i++) {
				JSONObject item;
				try {
					item = news.getJSONObject(i);
					News one = new News(item.getInt("id"),
						item.getString("header"),
						item.getString("body"),
						dateFormatter.parse(item.getString("create_time"))
					);

					result.add(one);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Inverse of convertNewsFromJson, using the same field names and date format, so a list
	 * written here can be read back there. An entry that fails to serialize is logged and left
	 * out.
	 */
	public static JSONArray convertNewsToJson(List<News> news) {
		SimpleDateFormat df = new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT);
		JSONArray result = new JSONArray();
		
		if (news != null) {
			for (News one : news) {
				try {
					JSONObject item = new JSONObject();
					item.put("id", one.getId());
					item.put("header", one.getHeader());
					item.put("body", one.getBody());
					item.put("create_time", df.format(one.getCreateTime()));
					result.put(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	/**
	 * Searches the geocoder for candidates matching the text, passing the map center and offsets
	 * from Customization. Results are filtered by getGeoInfoListFromYandex and sorted by GeoUtils
	 * before delivery. A server error gives the listener null and shows the error. A malformed
	 * reply shows a generic error and does not call the listener.
	 */
	public static void reverseGeoCodeWithYandex(final Context context, String address, final GeoUtils.SuggestItemListener<SuggestItem> geoInfoListener) {

		try {
			double lat = Customization.getMapLatitude();
			double lon = Customization.getMapLongitude();
			double latDelta = Customization.getYandexLatitudeOffset();
			double lonDelta = Customization.getYandexLongitudeOffset();

			ApiCaller.reverseGeoCodeWithYandex(context, address, lat, lon, latDelta, lonDelta, new ApiCaller.ResultListener() {
				@Override
				public void onResult(int errorCode, JSONObject result) {
					if (errorCode == 0) { // ок, все гуд, можно возвращать данные
						try {
							List<SuggestItem> infoList = getGeoInfoListFromYandex(context, result);
							GeoUtils.sortGeoInfoList(infoList);
							geoInfoListener.onResult(infoList);
						} catch (JSONException e) {
							MessageProvider.showError(context, -1, result);
						}
					} else {
						geoInfoListener.onResult(null);
						MessageProvider.showError(context, errorCode, result);
					}
				}
			});
		}
		catch (UnsupportedEncodingException e) {
			// Reached when ApiCaller cannot encode the request; the listener gets null and no
			// message is shown.
			geoInfoListener.onResult(null);
		}
	}

	/**
	 * Maps data.addresses into typed items by kind. "point" becomes a POI named by point, with
	 * coordinates. "street" becomes a Street without coordinates. "house" becomes a House linked
	 * to its Street. Unknown kinds are dropped. Every entry must carry lat, lon, city, street,
	 * house and point even when unused, or JSONException aborts the whole list. A missing
	 * addresses key gives an empty list.
	 */
	protected static List<DbAndTMAddresses.AddressItem> getAddressItemListFromZenreNix(Context context, JSONObject jsonFromTM) throws JSONException {

		List<DbAndTMAddresses.AddressItem> list = new ArrayList<DbAndTMAddresses.AddressItem>();

		if (jsonFromTM.has("addresses")) {
			JSONArray array = jsonFromTM.getJSONArray("addresses");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				GeoUtils.CommonGeoPoint geoPoint = new GeoUtils.CommonGeoPoint(obj.getDouble("lat"), obj.getDouble("lon"));
				String kind = obj.getString("kind");
				String city = obj.getString("city");
				String street = obj.getString("street");
				String house = obj.getString("house");
				String point = obj.getString("point");
				DbAndTMAddresses.AddressItem item = null;

				if (kind.equals("point")) {
					item = new DbAndTMAddresses.POI(point, city, geoPoint.getLatitude(), geoPoint.getLongitude());
				}

				else if (kind.equals("street")){
					item = new DbAndTMAddresses.Street(street, city);
				}

				else if (kind.equals("house")){
					item = new DbAndTMAddresses.House(house, new DbAndTMAddresses.Street(street, city), city, geoPoint.getLatitude(), geoPoint.getLongitude());
				}

				if (item != null)
					list.add(item);
			}
		}
		return list;
	}

	public interface AddressListener {
		void onResult(GeoInfo infoList);
	}

	/**
	 * Resolves a coordinate to an address through the geocoder. The reply is parsed whatever
	 * errorCode is: a null reply reaches the listener as a null GeoInfo, and a reply without the
	 * expected structure is only logged, with no callback.
	 */
	public static void forwardGeoCodeWithYandex(final Context context, final GeoUtils.CommonGeoPoint geoPoint, final AddressListener addressListener) {
		ApiCaller.forwardGeoCodeWithYandex(context, geoPoint.getLatitude(), geoPoint.getLongitude(), new ApiCaller.ResultListener() {
			@Override
			public void onResult(int errorCode, JSONObject result) {

				GeoInfo target;
				try {
					target = getAddressFromYandex(context, result, geoPoint);
					addressListener.onResult(target);
				} catch (JSONException e) {
					e.printStackTrace();	//нечего показать
				}
			}
		});
	}

	/**
	 * Asks the server for known addresses within radius of a point. A null reply leaves the
	 * listener uncalled. A reply without data, or with a malformed entry, gives a new empty list.
	 */
	public static void forwardGeoCodeWithZenreNix(final Context context, final GeoUtils.CommonGeoPoint geoPoint, double radius,
			final GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> addressesListener) {
		ApiCaller.forwardGeoCodeWithZenreNix(context, getAuthToken(context),
				convertGeoCodeParamsToJson(geoPoint.getLatitude(), geoPoint.getLongitude(), radius), new ApiCaller.ResultListener() {
					@Override
					public void onResult(int errorCode, JSONObject result) {
						if (result != null) {
							try {
								List<DbAndTMAddresses.AddressItem> addressList = getAddressItemListFromZenreNix(context, result.getJSONObject("data"));
								addressesListener.onResult(addressList);
							} catch (JSONException e) {
								addressesListener.onResult(new ArrayList<DbAndTMAddresses.AddressItem>());
								e.printStackTrace();    //нечего показать
							}
						}
					}
				});
	}


	/**
	 * Request body for the radius search. A JSONException here, which org.json raises for NaN or
	 * infinite doubles, is logged and the partly filled object is still sent.
	 */
	private static JSONObject convertGeoCodeParamsToJson(double lat, double lon, double radius) {
		JSONObject object = new JSONObject();

		try {
			object.put("radius", radius);
			object.put("lat", lat);
			object.put("lon", lon);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * Uses only the first feature member of the reply. It reads the city (unless the kind is one
	 * disabled for city), the street, the house and the position. If any step of that address path
	 * fails, the object's name becomes the POI and house is cleared; street and city keep any
	 * value set before the failure. With no position the requested point is used. With no features
	 * it returns an all-null GeoInfo at the requested point.
	 */
	private static GeoInfo getAddressFromYandex(Context context, JSONObject jsonFromYandex, GeoUtils.CommonGeoPoint commonGeoPoint) throws JSONException {

		if (jsonFromYandex == null)
			return null;

		String street     = null;
		String house      = null;
		String city       = null;
		String poi        = null;
		GeoUtils.CommonGeoPoint targetGeo = null;

		JSONArray geoObjectMemberList = jsonFromYandex.getJSONObject("response").
				getJSONObject("GeoObjectCollection").
				getJSONArray("featureMember");

		// берется только первый найденный объект
		if (geoObjectMemberList.length() > 0) {
			JSONObject geoObject = geoObjectMemberList.getJSONObject(0).getJSONObject("GeoObject");
			JSONObject geoPropertiesMetaData = geoObject.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData");
			String searchKind = geoPropertiesMetaData.getString("kind");
			geoPropertiesMetaData.getString("precision");
			try {
				JSONObject subAdmAreaObject = geoPropertiesMetaData.getJSONObject("AddressDetails").getJSONObject("Country").
						getJSONObject("AdministrativeArea").getJSONObject("SubAdministrativeArea");
				JSONObject localityObject = subAdmAreaObject.getJSONObject("Locality");

				if (!isDisabledYandexKindForCity(searchKind)) {
					if (localityObject.has("LocalityName"))
						city = localityObject.getString("LocalityName");
					else if (subAdmAreaObject.has("SubAdministrativeAreaName"))
						city = subAdmAreaObject.getString("SubAdministrativeAreaName");
				}

				JSONObject thoroughfareObject = localityObject.getJSONObject("Thoroughfare");
				street = thoroughfareObject.getString("ThoroughfareName");
				if (thoroughfareObject.has("Premise")) {
					JSONObject premiseObject = thoroughfareObject.getJSONObject("Premise");
					house = premiseObject.getString("PremiseNumber");
				}

				//точка
				if (geoObject.has("Point")) {
					JSONObject point = geoObject.getJSONObject("Point");
					String geoPointStr = point.getString("pos");
					// pos holds longitude, then latitude, separated by a space, so geo[1] is the
					// latitude.
					String[] geo = geoPointStr.split(" ");

					double latitude = Double.parseDouble(geo[1]);
					double longitude = Double.parseDouble(geo[0]);
					targetGeo = new GeoUtils.CommonGeoPoint(latitude, longitude);
				}

			} catch (Exception e) {
				// наверное это POI
				poi = geoObject.getString("name");
				house = null;
			}
		}

		return new GeoInfo(context, street, house, city, poi, targetGeo != null ? targetGeo : commonGeoPoint);
	}

	/**
	 * True only when precision is in ALLOWED_YANDEX_GEO_PRECISIONS and kind is in
	 * ALLOWED_YANDEX_GEO_KINDS, both compared ignoring case. The two lists are checked
	 * independently, so any allowed precision pairs with any allowed kind.
	 */
	protected static boolean allowYandexGeoResult(String precision, String kind) {

		for (String oneAllowedPrecision : ApiConst.ALLOWED_YANDEX_GEO_PRECISIONS)
		{
			if (oneAllowedPrecision.equalsIgnoreCase(precision)) {
				for (String oneAllowedKind : ApiConst.ALLOWED_YANDEX_GEO_KINDS) {
					if (oneAllowedKind.equalsIgnoreCase(kind)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * The kind is lower-cased before lookup, so it matches only entries stored in lower case in
	 * the constant list. A null kind counts as not disabled.
	 */
	private static boolean isDisabledYandexKindForCity(String searchKind) {
		if (searchKind == null)
			return false;
		return Arrays.asList(ApiConst.DISABLED_FOR_CITY_YANDEX_GEO_KINDS).contains(searchKind.toLowerCase());
	}

	/**
	 * Converts every feature member that passes allowYandexGeoResult. Unlike getAddressFromYandex,
	 * it also looks for the street under DependentLocality, and its fallback to a POI catches only
	 * JSONException. Each kept member must carry a Point.
	 */
	protected static List<SuggestItem> getGeoInfoListFromYandex(Context context, JSONObject jsonFromYandex) throws JSONException {
		JSONArray geoObjectMemberList = jsonFromYandex.getJSONObject("response").
			getJSONObject("GeoObjectCollection").
			getJSONArray("featureMember");

		List<SuggestItem> list = new ArrayList<SuggestItem>();

		 for (int i = 0; i < geoObjectMemberList.length(); i++) {
			JSONObject geoObject = geoObjectMemberList.getJSONObject(i).getJSONObject("GeoObject");
			JSONObject geoPropertiesMetaData = geoObject.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData");
			String searchPrecision = geoPropertiesMetaData.getString("precision");
			String searchKind      = geoPropertiesMetaData.getString("kind");
			 String street = null, house = null, city = null, poi = null;

			 if (!allowYandexGeoResult(searchPrecision, searchKind))
				 continue;

			 try {
				JSONObject subAdmAreaObject = geoPropertiesMetaData.getJSONObject("AddressDetails").getJSONObject("Country").
						getJSONObject("AdministrativeArea").getJSONObject("SubAdministrativeArea");
				JSONObject localityObject = subAdmAreaObject.getJSONObject("Locality");
				if (!isDisabledYandexKindForCity(searchKind)) {
					if (localityObject.has("LocalityName"))
						city = localityObject.getString("LocalityName");
					else if (subAdmAreaObject.has("SubAdministrativeAreaName"))
						city = subAdmAreaObject.getString("SubAdministrativeAreaName");
				}

				JSONObject thoroughfareObject = null;

				if (localityObject.has("DependentLocality"))
					thoroughfareObject = localityObject.getJSONObject("DependentLocality").getJSONObject("Thoroughfare");
				else
					thoroughfareObject = localityObject.getJSONObject("Thoroughfare");

				street = thoroughfareObject.getString("ThoroughfareName");
				if (thoroughfareObject.has("Premise")) {
					JSONObject premiseObject = thoroughfareObject.getJSONObject("Premise");
					house = premiseObject.getString("PremiseNumber");
				}
			}
			catch (JSONException e) {
				// наверное это POI
				poi = geoObject.getString("name");
				house = null;
			}

			// Outside the try, so a member without Point throws out of the whole method instead of
			// skipping that entry.
			JSONObject point  = geoObject.getJSONObject("Point");
			String geoPointStr = point.getString("pos");
			String[] geo = geoPointStr.split(" ");

			double longitude = Double.parseDouble(geo[0]);
			double latitude = Double.parseDouble(geo[1]);

			list.add(new GeoInfo(context, street, house, city, poi, new GeoUtils.CommonGeoPoint(latitude, longitude)));
		}

		return list;
	}

	/**
	 * Keeps only orders whose state isInProcess. Entries whose conversion returns null are
	 * skipped, so one bad entry does not lose the rest. Missing data.orders returns null.
	 */
	protected static Order[] convertOrderListFromJson(Context context, JSONObject ordersJson) {
		try {
			JSONArray orders = ordersJson.getJSONObject("data").getJSONArray("orders");
			ArrayList<Order> list = new ArrayList<Order>();

			for (int i = 0; i < orders.length(); i++) {
				Order one = convertOrderFromJson(context, orders.getJSONObject(i));
				if (one != null && one.getState().isInProcess())
					list.add(one);
			}

			Order[] result = new Order[list.size()];
			return list.toArray(result);

		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		return null;
	}

	/**
	 * Builds a list entry, parsing source_time in DATE_TIME_FORMAT and converting it from server
	 * time to local time. A missing field or an unparsable time returns null.
	 */
	protected static Order convertOrderFromJson(Context context, JSONObject jsonOrder) {
		
		try {
            Order order = new Order(context);

			// Only source, time, id and state are filled for list entries; full details come from
			// convertOrderDetailsFromJson.
			order.getFrom().setSource(jsonOrder.getString("source"));
			order.getState().setCode(jsonOrder.getString("state"));
            SimpleDateFormat dateFormatter = new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT);
            order.getTime().set(TimeUtils.convertServerTimeToLocal(dateFormatter.parse(jsonOrder.getString("source_time"))));
			order.setId(jsonOrder.getString("id"));
			
			return order;			
		} catch (JSONException e) {
			e.printStackTrace();
			// что-то неприятное в JSON
		} catch (ParseException e) {
			// что-то неприятное в формате даты
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds a full Order from a details reply. The addresses array is in route order: the first
	 * is the source, the last the destination, and those in between are stops. A single address
	 * sets only the source. Example: 4 addresses give source 0, destination 3 and stops 1..2. A
	 * missing required field returns null.
	 */
	protected static Order convertOrderDetailsFromJson(Context context, JSONObject json) {
		try {
            Order order = new Order(context);


			int addressCount = json.getJSONArray("addresses").length();

			if (addressCount > 1) {
				convertOrderSourceAddressFromJson(order,
						json.getJSONArray("addresses").getJSONObject(0));
				convertOrderDestinationAddressFromJson(order,
						json.getJSONArray("addresses").getJSONObject(addressCount - 1));
				// endInd is inclusive, so with exactly 2 addresses the range 1..0 is empty and no
				// addressCount are added.
				convertOrderStopsFromJson(context, order,
						json.getJSONArray("addresses"), 1, addressCount - 2);
			}
			else if (addressCount > 0) {  // только стартовая точка
				convertOrderSourceAddressFromJson(order,
						json.getJSONArray("addresses").getJSONObject(0));
			}

			String orderStateCode = json.getString("state");
			order.getState().setCode(orderStateCode);
			
			// abort_reason is read only for aborted orders, and its absence there makes the whole
			// conversion return null.
			if ("aborted".equals(orderStateCode)) 
				order.getState().setAbortReason(json.getString("abort_reason"));

			order.setId(json.getString("order_id"));

			// информация машины
			if (order.getState().getCode().equals("crew_assigned")
					|| order.getState().getCode().equals("crew_at_place")
					|| order.getState().getCode().equals("client_inside")) {
				convertCrewInfoFromJson(order, json.getJSONObject("crew_info"));
			}


			// статистика заказа
			if (order.getState().getCode().equals("finished")) {
				// A finished order must carry a bill, or the method returns null.
				convertOrderStatisticsFromJson(order, json.getJSONObject("bill"));
			}

			// Defaults to true, so an order without is_prior counts as preliminary and takes its
			// time from source_time.
			boolean isPreliminary = true;

			if (json.has("is_prior")) {
				isPreliminary = json.getBoolean("is_prior");
			}

			order.getState().setIsPrior(isPreliminary);

			// дата
			String time;
			// Crew info is filled above before this check, so assigned() reflects the reply.
			// Assigned or preliminary orders show source_time; other orders show create_time.
			if (order.getCrewInfo().assigned() || isPreliminary)
				time = json.getString("source_time");
			else
				time = json.getString("create_time");
			SimpleDateFormat dateFormatter = new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT);

			order.getTime().set(TimeUtils.convertServerTimeToLocal(dateFormatter.parse(time)));
			convertOrderedCrewInfoFromJson(order, json);
			
			return order;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Reads the optional crew_group and requirements. The ids are appended to the order's existing
     * requirement list. A non-integer entry ends the loop, and the ids added before it stay.
     */
    private static void convertOrderedCrewInfoFromJson(
            Order order, JSONObject json) {
        OrderedCrewInfo orderedCrewInfo = order.getOrderedCrewInfo();
    	
        try {
            if (json.has("crew_group")) {
                orderedCrewInfo.setCurrentGroupId(json.getInt("crew_group"));
            }
            
            if (json.has("requirements")) {
                JSONArray arr = json.getJSONArray("requirements");
                for (int i = 0; i < arr.length(); i++)
                    orderedCrewInfo.getActiveRequirementIds().add(arr.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The source text is set before the coordinates, so if lat or lon is missing the address keeps
     * its text without coordinates.
     */
    private static void convertOrderSourceAddressFromJson(
            Order order, JSONObject jsonSrc) {
        Address src = order.getFrom();
        
        try {
            src.setSource(jsonSrc.getString("address"));
            double latitude = jsonSrc.getDouble("lat");
            double longitude = jsonSrc.getDouble("lon");
            GeoUtils.CommonGeoPoint coordinates = new GeoUtils.CommonGeoPoint(latitude, longitude);
            src.setGeoPoint(coordinates);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same handling as the source: the text stays set even if the coordinates fail to parse.
     */
    private static void convertOrderDestinationAddressFromJson(
            Order order, JSONObject jsonDst) {
        Address dst = order.getTo();
        try {
            dst.setSource(jsonDst.getString("address"));
            double latitude = jsonDst.getDouble("lat");
            double longitude = jsonDst.getDouble("lon");
            GeoUtils.CommonGeoPoint coordinates = new GeoUtils.CommonGeoPoint(latitude, longitude);
            dst.setGeoPoint(coordinates);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // список промежуточных остановок
    private static void convertOrderStopsFromJson(
            Context context, Order order, JSONArray jsonSrc, int startInd, int endInd) {

        // endInd is inclusive. Each stop is appended only after its coordinates parse, so a bad
        // entry is not added, but it also ends the loop and the later stops are lost.
        StopOver stopOver = order.getStopOver();
        
        try {
            for (int i = startInd; i <= endInd; i++) {
            	JSONObject jsonAddress = jsonSrc.getJSONObject(i);
            	StopAddress stop = new StopAddress(context, null, stopOver, order);
            	stop.setSource(jsonAddress.getString("address"));
                double latitude = jsonAddress.getDouble("lat");
                double longitude = jsonAddress.getDouble("lon");
                GeoUtils.CommonGeoPoint coordinates = new GeoUtils.CommonGeoPoint(latitude, longitude);
                stop.setGeoPoint(coordinates);
                stopOver.getStops().add(stop);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the bill: the full sum first, then its split into cash, cashless, bonus and bank card,
     * then trip time and distance as ints. A missing split field leaves the details unset while
     * the sum is already stored.
     */
    private static void convertOrderStatisticsFromJson(Order order,
            JSONObject jsonBill) {
        OrderStatistics stats = order.getStatistics();
        try {
            stats.setFullTax(jsonBill.getDouble("sum"));
            
            OrderStatistics.TaxDetailsInfo taxDetails = new OrderStatistics.TaxDetailsInfo();
            
            taxDetails.setCash(jsonBill.getDouble("cash_sum"));
            taxDetails.setCashless(jsonBill.getDouble("cashless_sum"));
            taxDetails.setBonus(jsonBill.getDouble("bonus_sum"));
            taxDetails.setBankCard(jsonBill.getDouble("bank_card_sum"));
            stats.setTaxDetails(taxDetails);
            
            stats.setTime(jsonBill.getInt("trip_time"));
            stats.setDistance(jsonBill.getInt("trip_distance"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Car fields are required, while the driver name, driver phone and crew coordinates are
     * optional. A missing car field stops here, leaving the id and the fields read so far set.
     * driver_phone is stored both on the driver and on the order.
     */
    private static void convertCrewInfoFromJson(Order order, JSONObject crewInfo) {
		CrewInfo ci = order.getCrewInfo();
		try {
			ci.setId(crewInfo.getInt("crew_id"));
			CrewInfo.Car carInfo = ci.getCar();
			carInfo.setColor(crewInfo.getString("car_color"));
			carInfo.setMark(crewInfo.getString("car_mark"));
			carInfo.setModel(crewInfo.getString("car_model"));
			carInfo.setNumber(crewInfo.getString("car_number"));
			
            CrewInfo.Driver driverInfo = ci.getDriver();
            if (crewInfo.has("driver_name"))
                driverInfo.setName(crewInfo.getString("driver_name"));
            if (crewInfo.has("driver_phone"))
                driverInfo.setPhone(crewInfo.getString("driver_phone"));

			if (crewInfo.has("lat"))
				ci.setLatitude(crewInfo.getDouble("lat"));

			if (crewInfo.has("lon"))
				ci.setLongitude(crewInfo.getDouble("lon"));

			if (crewInfo.has("driver_phone"))
				order.setDriverPhone(crewInfo.getString("driver_phone"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the address text, which is empty for a null address or a whitespace-only source,
	 * together with the address's coordinates. Coordinates are read from the Address even when its
	 * text is blanked.
	 */
	private static JSONObject convertAddressToJson(Address address) throws JSONException {
		JSONObject result = new JSONObject();
		String src = "";
		if (!address.isNull()) {
			String tmpAddr = address.getSource();
			if (tmpAddr.trim().length() != 0)
				src = tmpAddr;
		}
		result.put("address", src);
		result.put("lat", address.getLatitude());
		result.put("lon", address.getLongitude());
		
		return result;
	}

	/**
	 * Appends the pickup's detailed form to its source when toString differs from
	 * withoutDetailString. Example: source "A" and detailed text "B" give "A. B". With an empty
	 * source only "B" is sent. When the two strings are equal, only the source is sent.
	 */
	private static JSONObject convertFromAddressToJson(FromAddress address) throws JSONException {
		JSONObject result = new JSONObject();
		String src = StringUtils.isEmpty(address.getSource()) ? "" : address.getSource();
		
		if (!address.toString().equals(address.withoutDetailString())) {
			String add = address.toString();
			if (StringUtils.isEmpty(src)) {
				if (!StringUtils.isEmpty(add))
					src = add;
			} else {
				if (!StringUtils.isEmpty(add))
					src += ". " + add;
			}
		}
		
		result.put("address", src);
		result.put("lat", address.getLatitude());
		result.put("lon", address.getLongitude());
		return result;
	}

	/**
	 * Placeholder entry with empty text at 0,0. It keeps the source first and the destination last
	 * in the array when either end is unset.
	 */
	private static JSONObject getNullAddress() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("address", "");
		result.put("lat", 0.0);
		result.put("lon", 0.0);
		return result;
	}

	/**
	 * Builds the body shared by createNewOrder and estimateCost. Local time is converted to server
	 * time and formatted with DATE_TIME_FORMAT. addresses holds the source or a placeholder, then
	 * the non-null stops, then the destination or a placeholder, so a completed body carries at
	 * least two entries. A JSONException is logged and the partly built object is returned.
	 */
	private static JSONObject convertOrderToJson(Order order) {
		JSONObject result = new JSONObject();
		
		try {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT);
			result.put("source_time", dateFormatter.format(TimeUtils.convertLocalTimeToServer(order.getTime().getValue())));
			result.put("source_time_is_now", order.getTime().isNow());

			JSONArray addressArray = new JSONArray();

			// исходная точка
			if (!order.getFrom().isNull())
				addressArray.put(convertFromAddressToJson(order.getFrom()));
			else
				addressArray.put(getNullAddress());

			// стоповерки	
			for (Address a : order.getStopOver().getStops()) {
				// Null stops are dropped, so positions in the array can differ from positions in
				// the order's stop list.
				if (!a.isNull())
				    addressArray.put(convertAddressToJson(a));
			}
			
			// точка назначения
			if (!order.getTo().isNull())
			    addressArray.put(convertAddressToJson(order.getTo()));
			else // не указана точка назначения
				addressArray.put(getNullAddress());

			// группа crewgroups
			Integer currentCrewGroup =order.getOrderedCrewInfo().getCurrentCrewGroupId();
			// crew_group is left out when no group is chosen, and requirements is left out when
			// the list is empty.
			if (currentCrewGroup != null)
			    result.put("crew_group", currentCrewGroup);
			
			// необходимые требования
			JSONArray requirementsArray = new JSONArray();
			convertRequirementsToJson(order.getOrderedCrewInfo().getActiveRequirementIds(),
			        requirementsArray);
			if (requirementsArray.length() > 0)
			    result.put("requirements", requirementsArray);
			
			result.put("addresses", addressArray);
			// The order comment is taken from the source address.
			result.put("comment", order.getFrom().getComment());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

    /**
     * Appends the ids in list order; a null list or a null array does nothing.
     */
    private static void convertRequirementsToJson(
            List<Integer> activeRequirementIds, JSONArray array) {
        if ((activeRequirementIds == null) || (array == null))
            return;
        
        for (Integer reqId : activeRequirementIds) {
            array.put(reqId);
        }
    }

    /**
     * Read fresh from settings on every call, so a token written by fastAuth or finishAuth applies
     * to the next request.
     */
    private static String getAuthToken(Context context) {
		SettingsProvider settings = new SettingsProvider(context);
		return settings.getAuthToken();
	}
	
	public interface BooleanListener {
		void onResult(boolean result);
	}
	
	/**
	 * With no stored token it reports false at once. Otherwise it reports whether the server
	 * accepted the token. It shows no messages and opens no screens.
	 */
	public static void isAuthorized(final Context context, final BooleanListener resultListener) {
		SettingsProvider settings = new SettingsProvider(context);
		String authToken = settings.getAuthToken();
		String phone = settings.getPhoneNumber();

		if (authToken.length() == 0) {
			resultListener.onResult(false);
		}

		else {
			ApiCaller.checkAuth(context, StringUtils.cleanPhoneNumber(phone), authToken, new ApiCaller.ResultListener() {
				
				@Override
				public void onResult(int errorCode, JSONObject result) {
					resultListener.onResult(errorCode == 0);
				}
			});
		}
	}

	/**
	 * Local check only: true for any non-empty stored token, even one the server would reject. A
	 * null token counts as absent.
	 */
	public static boolean isTokenPresent(Activity context) {
		SettingsProvider settings = new SettingsProvider(context);
		String authToken = settings.getAuthToken();
		return !(authToken == null || authToken.length() == 0);
	}

	/**
	 * Reports true when at least one in-process order exists. An error, or a null array from a
	 * malformed reply, reports false. Non-auth errors still show their message through
	 * getExistingOrders.
	 */
	public static void checkExistingOrders(final Context context, final BooleanListener resultListener) {
		getExistingOrders(context, new ApiWrapper.GetOrderListListener() {
			
			@Override
			public void onResult(Order[] orders) {
				boolean hasOrders = false;
				
				if (orders != null && orders.length > 0 && orders[0] != null)
					hasOrders = true;
				
				resultListener.onResult(hasOrders);
			}
			
			@Override
			public void onError(int errorCode) {
				resultListener.onResult(false);
			}
		});
	}
	
	public interface ServerTimeListener {
		void onResult(Date serverTime);
	}
	
	/**
	 * Defaults to no progress indicator.
	 */
	public static void getServerTime(final Context context, final ServerTimeListener resultListener) {
		getServerTime(context, resultListener, false);
	}

	/**
	 * Defaults to cancelable with timeout 0, both passed through to ApiCaller unchanged.
	 */
	public static void getServerTime(final Context context, final ServerTimeListener resultListener, boolean needProgress) {
		getServerTime(context, resultListener, needProgress, true, 0);
	}

	/**
	 * Parses data.server_time with DATE_TIME_FORMAT as is, without the server-to-local conversion
	 * applied to order times. A parse failure is logged and the listener is not called; a server
	 * error shows a message.
	 */
	public static void getServerTime(final Context context, final ServerTimeListener resultListener, boolean needProgress,
	                                 boolean cancelable, int timeoutMillis) {
		ApiCaller.getServerTime(context, new ApiCaller.ResultListener() {
			
			@Override
			public void onResult(int errorCode, JSONObject result) {
				if (errorCode == 0) {
					SimpleDateFormat dateFormatter = new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT);
					try {
						Date d = dateFormatter.parse(result.getJSONObject("data").getString("server_time"));
						resultListener.onResult(d);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					MessageProvider.showError(context, errorCode, result);
				}
			}
		}, needProgress, cancelable, timeoutMillis);
	}


    /**
     * For calls whose failures are shown here, so the listener only ever gets data.
     */
    public interface SimpleDataListener {
        void onResult(JSONObject data);
    }

	/**
	 * Adds onError for getCustomization, which reports every failure to the listener instead of
	 * showing it.
	 */
	public interface DataListener {
		void onResult(JSONObject data);
		void onError();
	}

    public interface CostEstimationListener {
        void onResult(double cost);
    }
	
	public interface CreateOrderListener {
		void onResult(int newOrderId);
	}

	public interface GetCrewDataListener {
		void onResult(JSONArray crewDataList);
	}
	
	/**
	 * onError returns true when the listener handled the error; false lets getOrder show the
	 * default message.
	 */
	public interface GetOrderListener {
		void onResult(Order order);
		boolean onError(int errorCode, JSONObject data);
	}

	/**
	 * onError receives the server code; for AUTH_ERROR it is the only signal, with no message
	 * shown.
	 */
	public interface GetOrderListListener {
		void onResult(Order[] orders);
		void onError(int errorCode);
	}
	
	public interface OrderRejectListener {
		void onResult();
	}
	
	/**
	 * Address suggestion built from geocoding replies. Its type is derived from the content rather
	 * than stored. toJSON and getGeoInfoFromJSON round-trip the text fields and the point.
	 */
	public static class GeoInfo implements SuggestItem {

		private String mStreet;
		private String mHouse;
		private String mCity;
		private String mPOI;
        private GeoUtils.CommonGeoPoint mGeoPoint;
        /**
         * Set only through the seven-argument constructor; otherwise false.
         */
        private boolean mMaximalPrecision = false;
		
		protected Context mContext;

		public GeoInfo(Context context, String street, String house, String city, String POI, GeoUtils.CommonGeoPoint geoPoint) {
			mStreet = street;
			mHouse = house;
			mCity = city;
            mGeoPoint = geoPoint;
            mContext = context;
            mPOI = POI;
		}

		public GeoInfo(Context context, String street, String house, String city, String POI, GeoUtils.CommonGeoPoint geoPoint, boolean isMaximalPrecision) {
			this(context, street, house, city, POI, geoPoint);
			mMaximalPrecision = isMaximalPrecision;
		}

        @Override
		public String toString() {
            return getAddress();
        }

		/**
		 * For the POI type the POI name takes the place of the street. Example: street null, POI
		 * "Station", city "X" calls makeFullAddress("Station", house, "X").
		 */
		public String getAddress() {
            return GeoUtils.makeFullAddress(getType() == DbAndTMAddresses.AddressType.POI ? mPOI : mStreet, mHouse, mCity);
		}

        @Override
		public String getCity() {
			return mCity;
		}

		public void setCity(String city) {
			mCity = city;
		}

        @Override
		public GeoUtils.CommonGeoPoint getGeoPoint() {
			return mGeoPoint;
		}

        @Override
		public void setGeoPoint(GeoUtils.CommonGeoPoint geoPoint) {
			mGeoPoint = geoPoint;
		}

		public String getHouse() {
			return mHouse;
		}

		public void setHouse(String house) {
			mHouse = house;
		}

		public String getStreet() {
			return mStreet;
		}

		public void setStreet(String street) {
			mStreet = street;
		}

        @Override
        public JSONObject toJSON() {
            JSONObject obj = new JSONObject();
            try {
                // The type tag is stored as the enum ordinal, so reordering SuggestItemType
                // changes how saved items are read back.
                obj.put("suggest_item_type", SuggestItem.SuggestItemType.GEO_INFO_TYPE.ordinal());
                if (mHouse != null)
                    obj.put("house", mHouse);
                if (mStreet != null)
                    obj.put("street", mStreet);
                if (mCity != null)
                    obj.put("city", mCity);
				if (mGeoPoint != null)
					obj.put("geo_point", mGeoPoint.toJSON());
				if (mPOI != null)
					obj.put("poi", mPOI);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        /**
         * Missing text keys become null, and a missing geo_point or coordinate becomes 0. When all
         * four text fields are absent, an EmptyGeoInfo is returned instead.
         */
        public static GeoInfo getGeoInfoFromJSON(Context context, JSONObject obj) {
            String street = obj.optString("street", null);
            String city   = obj.optString("city",   null);
            String house  = obj.optString("house",  null);
            String POI    = obj.optString("poi",    null);
			GeoUtils.CommonGeoPoint point;
			JSONObject geoPointJSON = obj.optJSONObject("geo_point");

			if (geoPointJSON != null)
				point = new GeoUtils.CommonGeoPoint(geoPointJSON.optDouble("latitude", 0), geoPointJSON.optDouble("longitude", 0));
			else
				point = new GeoUtils.CommonGeoPoint(0, 0);

			if ((street == null) && (city == null) && (house == null) && (POI == null)) {
				return new EmptyGeoInfo(context, point);
			} else {
				return new GeoInfo(context, street, house, city, POI, point);
			}
        }

		/**
		 * The house is checked first, so an item with both a POI name and a house counts as House.
		 * Example: empty street with house "5" gives House, while empty street with no house gives
		 * POI.
		 */
		@Override
		public DbAndTMAddresses.AddressType getType() {
			DbAndTMAddresses.AddressType type;
			if (!StringUtils.isEmpty(mHouse))
				type = DbAndTMAddresses.AddressType.House;
			else if ((mStreet == null) || (mStreet.trim().length() == 0))
				type = DbAndTMAddresses.AddressType.POI;
			else
				type = DbAndTMAddresses.AddressType.Street;
			return type;
		}

		public boolean isMaximalPrecision() {
			return mMaximalPrecision;
		}
	}

	/**
	 * Value holder for one news entry; the fields are set only in the constructor.
	 */
	public static class News {
		private int		mId;
		private String	mHeader;
		private String	mBody;
		private Date	mCreateTime;
		
		public int getId() {
			return mId;
		}
		
		public String getHeader() {
			return mHeader;
		}
		
		public String getBody() {
			return mBody;
		}
		
		public Date getCreateTime() {
			return mCreateTime;
		}
		
		public News(int id, String header, String body, Date createTime) {
			mId = id;
			mHeader = header;
			mBody = body;
			mCreateTime = createTime;
		}
	}

	public interface CheckAuthListener {
		void onError(int errorCode);
		void onSuccess();
	}

	/**
	 * onSuccess returns true to suppress startAuth's default confirmation. onTooOftenSmsQuery
	 * comes after the rate-limit warning has already been shown.
	 */
	public interface StartAuthListener {
		boolean onSuccess();
		void onTooOftenSmsQuery();
	}

	/**
	 * onBeforeUpdateToken runs before the new token is stored. The return value of onError is not
	 * read by fastAuth or finishAuth.
	 */
	public interface FinishAuthListener {
		void onBeforeUpdateToken();
		void onSuccess();
		boolean onError(int errorCode);
	}

	/**
	 * onVersion returning true skips fetching the news. onNews gets version -1 and a null list
	 * when parsing fails.
	 */
	public interface NewsListener {
		boolean onVersion(int version);
		void onNews(int version, List<News> news);
	}

	public interface OfficeInfoListener {
		void onResult(String name, String phone, String site, String email, String description, String rates, Bitmap logo);
	}

	/**
	 * Unlike most calls here, it shows no message: a server error and a missing data object both
	 * go to onError.
	 */
	public static void getCustomization(Context context, final DataListener listener) {
		ApiCaller.getCustomization(context, new ApiCaller.ResultListener() {
			@Override
			public void onResult(int errorCode, JSONObject result) {
				if (errorCode == 0) {
					try {
						listener.onResult(result.getJSONObject("data"));
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onError();
					}
				}
				else {
					listener.onError();
				}
			}
		});
	}

	/**
	 * Reports only whether the platform returns an active network entry; that entry's connection
	 * state is not examined.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		return (activeNetwork != null);
	}

	public interface BalanceInfoListener {
		void onResult(BalanceProvider.BalanceInfo balanceInfo);
	}

	/**
	 * With no stored token the listener gets null at once, without a request. On success the data
	 * object is converted, and an empty one also yields null. Other errors show a message and the
	 * listener is not called.
	 */
	public static void getBalanceInfo(final Context context, boolean needRefresh, final BalanceInfoListener balanceInfoListener) {

		String authToken = getAuthToken(context);
		if (StringUtils.isEmpty(authToken)) {
            balanceInfoListener.onResult(null);
		} else {
			ApiCaller.getBalanceInfo(context, authToken, needRefresh, new ApiCaller.ResultListener() {

				@Override
				public void onResult(int errorCode, JSONObject data) {
					switch (errorCode) {
						case 0: //ок, получили баланс
							try {
								BalanceProvider.BalanceInfo newBalanceInfo = convertBalanceInfoFromJson(data.getJSONObject("data"));
                                balanceInfoListener.onResult(newBalanceInfo);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						// CLIENT_INFO_NOT_FOUND is answered with null like a missing token, without showing an
						// error.
						case ApiConst.CLIENT_INFO_NOT_FOUND:
                            balanceInfoListener.onResult(null);
							break;
						default:
							MessageProvider.showError(context, errorCode, data);
							break;

					}
				}
			});
		}
	}

	/**
	 * An empty data object yields null. Otherwise every listed field is required, and a missing
	 * one throws JSONException to the caller.
	 */
	protected static BalanceProvider.BalanceInfo convertBalanceInfoFromJson(JSONObject dataBalance) throws JSONException {

		if (dataBalance.length() == 0 )
			return null;

		return new BalanceProvider.BalanceInfo(
				new BalanceProvider.BalanceInfo.Bonus(dataBalance.getBoolean("can_use_bonus"),
						dataBalance.getBoolean("use_min_balance_for_use_bonus"),
						dataBalance.getDouble("min_balance_for_use_bonus"),
						dataBalance.getDouble("bonus_balance")),
				new BalanceProvider.BalanceInfo.Cashless(dataBalance.getBoolean("use_cashless"),
						dataBalance.getBoolean("use_min_balance_for_use_cashless"),
						dataBalance.getDouble("min_balance_for_use_cashless"),
						dataBalance.getBoolean("use_min_balance"),
						dataBalance.getDouble("min_balance"),
						dataBalance.getDouble("balance")));
	}

	/**
	 * Searches streets and POIs by text, requesting ten times the configured maximum and then
	 * sorting with GeoUtils. Example: a maximum of 5 requests 50 results and keeps the first 5
	 * after sorting. Error 108 gives the shared empty list silently; other errors give it together
	 * with a message.
	 */
	public static void getStreetsAndPOIFromTM(final Context context, final String address,
											  final GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> suggestItemListener) {

		try {
			final int maxResultsCount = Customization.getMaxSearchedItemsCount();
			ApiCaller.reverseGeoCodeWithZenreNix(context, getAuthToken(context), true, true, false, address, maxResultsCount * 10, // запрашиваем с запасом для корректной сортировки
			                                       new ApiCaller.ResultListener() {
				                                       @Override
				                                       public void onResult(int errorCode, JSONObject result) {
					                                       if (errorCode == 0) {
						                                       try {
							                                       List<DbAndTMAddresses.AddressItem> addressItemList = getAddressItemListFromZenreNix(context, result.getJSONObject("data"));
							                                       GeoUtils.sortAddressItemList(context, addressItemList);
							                                       // Removes from the end, so the items ranked first by
							                                       // the sort are kept.
							                                       while (addressItemList.size() > maxResultsCount) {
								                                       addressItemList.remove(addressItemList.size() - 1);
							                                       }
							                                       suggestItemListener.onResult(addressItemList);
						                                       } catch (JSONException e) {
							                                       MessageProvider.showError(context, -1, result);
						                                       }
					                                       } else if (errorCode == 108) {
						                                       suggestItemListener.onResult(emptyList);
					                                       } else {
						                                       suggestItemListener.onResult(emptyList);
						                                       MessageProvider.showError(context, errorCode, result);
					                                       }
				                                       }
			                                       });
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the houses of the given street in the street's city, with up to 1000 results,
	 * unsorted. Errors are handled as in getStreetsAndPOIFromTM. An encoding failure is only
	 * logged and the listener is not called.
	 */
	public static void getHousesFromTM(final Context context,
									   final DbAndTMAddresses.Street street,
									   final GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> suggestItemListener) {

		try {
			ApiCaller.reverseGeoCodeWithZenreNix(context, getAuthToken(context), false, false, true, street.getName(), null, street.getCity(), 1000,
			                                       new ApiCaller.ResultListener() {
				                                       @Override
				                                       public void onResult(int errorCode, JSONObject result) {
					                                       if (errorCode == 0) { // ок, все гуд, можно возвращать данные
						                                       try {
							                                       List<DbAndTMAddresses.AddressItem> addressItemList = getAddressItemListFromZenreNix(context, result.getJSONObject("data"));
							                                       suggestItemListener.onResult(addressItemList);
						                                       } catch (JSONException e) {
							                                       MessageProvider.showError(context, -1, result);
						                                       }
					                                       } else if (errorCode == 108) {
						                                       suggestItemListener.onResult(emptyList);
					                                       } else {
						                                       suggestItemListener.onResult(emptyList);
						                                       MessageProvider.showError(context, errorCode, result);
					                                       }
				                                       }
			                                       });
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Passes the data object to the listener unchanged. A reply without data is only logged, and
	 * server errors are shown.
	 */
	public static void getOptions(final Context context, final SimpleDataListener optionsListener) {
		ApiCaller.getOptions(context, new ApiCaller.ResultListener() {

			@Override
			public void onResult(int errorCode, JSONObject result) {
				if (errorCode == 0) // ок, все гуд, можно возвращать данные
				{
					try {
						optionsListener.onResult(result.getJSONObject("data"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					MessageProvider.showError(context, errorCode, result);
				}

			}
		});
	}

}
