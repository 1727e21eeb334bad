package com.lorsato.events.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.model.Attendance;
import com.lorsato.events.model.Event;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Static helpers for time, date, phone and attendance text. String resources are cached in static
 * EnumMaps, filled from whichever Context is passed first.
 */
public class FormatUtils {
	/**
	 * The order matches the count buckets in formatMultipleAttendance: index 0 going, 1
	 * interested, 2 invited.
	 */
	public static final Attendance[] statsToCheck = { Attendance.GOING, Attendance.INTERESTED, Attendance.INVITED };
	public static final DecimalFormat attendanceFormatter = new DecimalFormat("#,###");
	private static final DateTimeFormatter timeFormat = DateTimeFormat.forPattern("h:mm a");
	private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("EEEE, MMM d, YYYY");

	//Regex patterns
	private final static Pattern phonePattern = Pattern.compile("[^0-9]");
	private final static Pattern namePattern  = Pattern.compile(" ");

	public static final DateTimeFormatter dateforTitle = DateTimeFormat.forPattern("MMM, dd");
	private static final DateTimeFormatter emptydateformat = DateTimeFormat.forPattern("MM/dd/yy");
	/**
	 * The two maps below start empty and are filled one status at a time by getOthersString and
	 * getString.
	 */
	private static final Map<Attendance, String> othersStr = new EnumMap<Attendance, String>(Attendance.class);
	private static final Map<Attendance, String> statString = new EnumMap<Attendance, String>(Attendance.class);

	/**
	 * etime is in seconds, the same unit as ctime.
	 */
	public static String formatTimeDifferences(long etime){
		long ctime = DateTime.now().getMillis() / 1000;  // now - in seconds
		return formatTimeDifferences(etime,ctime);
	}

	/**
	 * Both arguments are in seconds and only the size of the gap counts. Integer division
	 * truncates, so 90 gives "1m" and 7200 gives "2h". A gap of 0 gives "1s". Weeks have no upper
	 * bucket, so 1,209,600 gives "2w".
	 */
	public static String formatTimeDifferences(long etime, long ctime){
		long timeDiff = ctime - etime;
		StringBuilder buf = new StringBuilder();
		buf.append("");
		//future times are treated like past ones
		if(timeDiff < 0) {
			timeDiff = Math.abs(timeDiff);
		}
		if(timeDiff == 0) {
			buf.append("1s");
		}
		else if(timeDiff < 60) {			//less than a min
			buf.append(timeDiff).append("s");
		}
		else if(timeDiff < 3600){			//less than an hour
			buf.append(timeDiff/60).append("m");
		}
		else if(timeDiff < 86400){			//less than a day
			buf.append(timeDiff/3600).append("h");
		}
		else if (timeDiff < 604800) {			//less than a week
			buf.append(timeDiff / 86400).append("d");
		}
		else if(timeDiff >= 604800){		//a week or more
			buf.append(timeDiff/604800).append("w");
		}

		return buf.toString();
	}

	//If time-stamp is more than 6 days from now, either way, then show date, else prepend with today, tomorrow or day of week
	public static String formatTimeForDisplay(long timeinmillis, boolean fulldate) {
		Context context = LorsaTo.theApp.getApplicationContext();
		String[] months = context.getResources().getStringArray(R.array.month_array);
		String[] dayofweek = context.getResources().getStringArray(R.array.week_array);

		Calendar eventtime = Calendar.getInstance();
		eventtime.setTimeInMillis(timeinmillis); //event times

		StringBuilder timeStr = new StringBuilder();
		if (fulldate) {
			//Event date - MMMM d format
			if (Math.abs(timeinmillis - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS * 6) { //time exceeds 6 days
				// Calendar.MONTH runs 0 to 11, so month_array needs 12 entries in calendar order.
				int eventmonth = eventtime.get(Calendar.MONTH);
				timeStr.append(months[eventmonth]);
				timeStr.append(" ");
				timeStr.append(eventtime.get(Calendar.DAY_OF_MONTH));
				timeStr.append(", ");
			} else {
				if (DateUtils.isToday(timeinmillis))            // Today
					timeStr.append(context.getString(R.string.menu_today));
				else if (DateUtils.isToday(timeinmillis - DateUtils.DAY_IN_MILLIS))    // Tomorrow
					timeStr.append(context.getString(R.string.menu_tomorrow));
				else                                            // Give day of the week
					timeStr.append(dayofweek[eventtime.get(Calendar.DAY_OF_WEEK) - 1]);

				timeStr.append(", ");
			}
		}
		timeStr.append(FormatUtils.getTimeFromLong(timeinmillis));
		return timeStr.toString();
	}

	//Get time in millisec long and return Date string
	public static String getDatefromLong(long longDate) {
		return dateFormat.print(new DateTime(longDate));
	}

	//Format the calendar's date as MM/dd/yy
	public static String getEmptyDate(Calendar emptycalendar) {
		return (emptydateformat.print(new DateTime(emptycalendar.getTimeInMillis())));
	}

	//Strip non-digits before formatting the phone number
	public static String formatPhone(String tphone) {
		// Only digits reach formatNumber, so "(555) 123-4567" is passed as "5551234567".
		return (PhoneNumberUtils.formatNumber(phonePattern.matcher(tphone).replaceAll("")));
	}

	/**
	 * Formats EventCard info according to the attendance status
	 * Going, interested and invited counts are shown
	 * @param ec the event
	 * @param ctx context for string resources
	 * @return the formatted counts, or an empty string
	 */
	public static String formatMultipleAttendance(final Event ec, final Context ctx) {
		String separator = "";
		StringBuilder buf = new StringBuilder();

		// Bucket 0 holds GOING+HERE, 1 holds INTERESTED+MAYBE and 2 holds INVITED. Other statuses
		// are not counted here.
		int counts[] = new int[3]; //initialized to 0, buffer for each tab
		for(Attendance attendance : Attendance.values()) {
			int attendanceCount = ec.getAttendanceCount(attendance);
			switch(attendance){
				case GOING:
				case HERE:
				{
					counts[0] += attendanceCount;
					break;
				}
				case INTERESTED:
				case MAYBE:
				{
					counts[1] += attendanceCount;
					break;
				}
				case INVITED:
				{
					counts[2] += attendanceCount;
					break;
				}
				default:
					break;
			}
		}
		int ipos = 0;
		// Zero buckets are skipped. After the first item the separator becomes ", ", giving e.g.
		// "1,234 going, 5 invited".
		for(int i = 0; i < statsToCheck.length; i++){
			if(counts[i] != 0) {
				buf.append(separator);
				buf.append(attendanceFormatter.format(counts[i]));
				buf.append(" ").append(getString(statsToCheck[i],ctx));
				ipos++;
				if(ipos == 1){
					separator = ", ";
				}
			}
		}
		String ret = buf.toString();
		// When every bucket is zero, an empty string is returned.
		if(ret.trim().length() <= 0)
			ret = "";
		return ret;
	}

	//Fill attendance for specific displays
	public static String getString(Attendance stat, Context ctx){
		// A null stat, or a status with no case below, is never cached, and the method then
		// returns null.
		if(stat != null && !statString.containsKey(stat)){
			switch(stat){
				case GOING:
				case HERE:
				{
					statString.put(stat,ctx.getResources().getString(R.string.stats_going));
					break;
				}
				case MAYBE:
				case INTERESTED:
				{
					statString.put(stat,ctx.getResources().getString(R.string.stats_interested));
					break;
				}
				case INVITED:
				{
					statString.put(stat,ctx.getResources().getString(R.string.stats_invited));
					break;
				}
				default:
					break;
			}
		}
		return statString.get(stat);
	}


	/**
	 * Same buckets as formatMultipleAttendance, except that bucket 2 also counts NO_STATUS and
	 * NOT_GOING.
	 */
	public static int[] formatDetailsAttendance(final Event ec, final Context ctx) {
		int counts[] = new int[3]; // initialized to 0, buffer for each tab

		for (Attendance attendance : Attendance.values()) {
			int attendanceCount = ec.getAttendanceCount(attendance);
			switch (attendance) {
				case GOING:
				case HERE: {
					counts[0] += attendanceCount;
					break;
				}
				case INTERESTED:
				case MAYBE: {
					counts[1] += attendanceCount;
					break;
				}
				case INVITED:
				case NO_STATUS:
				case NOT_GOING: {
					counts[2] += attendanceCount;
					break;
				}
				default:
					break;
			}
		}
		return counts;
	}


	//Format attendee for header.
	public static String formatAttendeeHeader(int attendeeSize, Attendance eventStats, boolean friendFlag, Context c){
		StringBuilder buf = new StringBuilder();
		buf.append(attendanceFormatter.format(attendeeSize)).append(" ");
		if(friendFlag) {
			// Zero and one both take the singular form.
			if(attendeeSize > 1) { //plural for more than one
				buf.append(c.getString(R.string.friends));
			}
			else{
				buf.append(c.getString(R.string.friend));
			}
		} else {
			buf.append(c.getString(R.string.others));
		}
		//add attendance status.
		buf.append(" ").append(getString(eventStats,c));
		return buf.toString();
	}

	/**
	 * stat must not be null, because the switch on it would throw.
	 */
	public static String getOthersString(Attendance stat, Context ctx) {
		if(!othersStr.containsKey(stat)){
			switch(stat){
				case GOING:
				case HERE:
				{
					othersStr.put(stat,ctx.getResources().getString(R.string.stats_othersgoing));
					break;
				}
				case MAYBE:
				case INTERESTED:
				{
					othersStr.put(stat,ctx.getResources().getString(R.string.stats_othersInterested));
					break;
				}
				case INVITED:
				{
					othersStr.put(stat,ctx.getResources().getString(R.string.stats_othersInvited));
					break;
				}
				default:
					break;
			}
		}
		return othersStr.get(stat);
	}



	/**
	 * startTime must not be null, since equals is called on it. Equal times give one time, and a
	 * null end gives only the start.
	 */
	public static CharSequence getTimeFromLongs(Long startTime, Long endTime) {
		if (startTime.equals(endTime)) {
			return getTimeFromLong(startTime);
		} else {
			StringBuilder timeBuilder = new StringBuilder();
			timeBuilder.append(getTimeFromLong(startTime));
			if (endTime != null) {
				timeBuilder.append(" - ").append(getTimeFromLong(endTime));
			}
			return timeBuilder.toString();
		}
	}

	public static String getTimeFromLong(long startTime) {
		// Upper-casing forces the marker to capitals, e.g. "7:05 PM".
		return timeFormat.print(new DateTime(startTime)).toUpperCase();
	}


	//Returns the first word of the name when it has more than one.
	public static String splitName(String name) {
		String nameToUse = "";
		String[] splitArray = namePattern.split(name);
		if(splitArray.length > 1)
			nameToUse = splitArray[0];
		else
			nameToUse = name;
		return nameToUse;
	}
}
