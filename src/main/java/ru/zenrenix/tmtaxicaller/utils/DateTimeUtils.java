package ru.zenrenix.tmtaxicaller.utils;

/**
 * Helpers for time-unit constants and duration formatting.
 */
public class DateTimeUtils {
	/// <summary>
	/// (константа) Секунд в минуте.
	/// </summary>
	public static final int SECS_PER_MIN = 60;

	/// <summary>
	/// (константа) Минут в часе.
	/// </summary>
	public static final int MINS_PER_HOUR = 60;

	/// <summary>
	/// (константа) Секунд в часе.
	/// </summary>
	public static final int SECS_PER_HOUR = SECS_PER_MIN * MINS_PER_HOUR;

	public static final int MSECS_PER_SECOND = 1000;

	/// <summary>
	/// (константа) Маска формата времени старше одного часа (HH:MM:SS).
	/// </summary>
	private static final String mWithHourFormat = "%02d:%02d:%02d";

	/// <summary>
	/// (константа) Маска формата времени младше одного часа (MM:SS).
	/// </summary>
	private static final String mWithoutHourFormat = "%02d:%02d";

	/// <summary>
	/// Форматирование продолжительности времени (в секундах)
	/// </summary>
	public static String formatTimeSpan(long timeSpanInSeconds)
	{
		// Example: 3725 s gives 1 h, 2 min, 5 s, formatted as "01:02:05"; 125 s gives "02:05".
		// Negative input gives negative fields and loses the hour part.
		long hours = timeSpanInSeconds / SECS_PER_HOUR;
		long minutes = (timeSpanInSeconds % SECS_PER_HOUR) / SECS_PER_MIN;
		long seconds = (timeSpanInSeconds % SECS_PER_MIN);

		return (hours > 0)
				? String.format(mWithHourFormat, hours, minutes, seconds)
				: String.format(mWithoutHourFormat, minutes, seconds);
	}
}
