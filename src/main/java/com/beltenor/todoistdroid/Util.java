package com.beltenor.todoistdroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	/**
	 * Group 2 is the highlighted text; the non-greedy .*? stops each run at the first following %.
	 */
	private static final String HIGHLIGHT_PATTERN = "\\%\\((hl)\\)(.*?)\\%";
	/**
	 * Group 1 is the label between the quotes and group 2 the URL between the parentheses.
	 */
	private static final String LINK_PATTERN = "\"([^\"]*)\":\\((.*?)\\)";
	/**
	 * MULTI_PATTERN takes any run of b, u and i, while SINGLE_PATTERN takes exactly one; hl
	 * matches neither because h and l are not in the class.
	 */
	private static final String MULTI_PATTERN = "\\%\\(([bui]+)\\)(.*?)\\%";
	private static final String SINGLE_PATTERN = "\\%\\(([bui]{1})\\)(.*?)\\%";

	/**
	 * Converts item content with html-like tags into styled text. Handled
	 * tags:
	 * <ul>
	 * <li><b>%(b)text%</b>: bold.</li>
	 * <li><b>%(u)text%</b>: underlined.</li>
	 * <li><b>%(i)text%</b>: italic.</li>
	 * 
	 * <li><b>%(bui)text%</b>: bold, underline and italic (any order is
	 * allowed).</li>
	 * <li><b>%(hl)text%</b>: highlighted.</li>
	 * 
	 * <li><b>"label":(url):</b> converted to a clickable link.</li>
	 * 
	 * </ul>
	 * A leading '*' is removed. Plain http:// addresses are linkified.
	 * 
	 * @param text
	 * @return
	 */
	public static Spannable formatText(String text) {

		if (text.startsWith("*")) {
			text = text.substring(1);
		}

		SpannableStringBuilder sb = new SpannableStringBuilder();

		// Turns each one-letter tag into HTML, so %(b)hi% becomes <b>hi</b> and Html.fromHtml
		// renders it bold; tags such as %(bu)x% or %(hl)x% don't match and stay as text for the
		// later steps.
		if (text.contains("%(")) {
			text = text.replaceAll(SINGLE_PATTERN, "<$1>$2</$1>");
			sb.append(Html.fromHtml(text));
		} else {
			sb.append(text);
		}

		// text now holds the output of the first step, so this runs only when a tag such as %(bu)
		// or %(hl) is left.
		if (text.contains("%(")) {
			Pattern p = Pattern.compile(MULTI_PATTERN);
			Matcher m = p.matcher(sb);

			char[] codes;
			// Each letter of group 1 gives one opening and one closing tag around group 2, and
			// Html.fromHtml renders the result in place of the match.
			while (m.find()) {
				StringBuilder replaceBuilder = new StringBuilder();

				codes = m.group(1).toCharArray();
				for (char code : codes) {
					replaceBuilder.append("<" + code + ">");
				}
				replaceBuilder.append(m.group(2));
				for (char code : codes) {
					replaceBuilder.append("</" + code + ">");
				}

				// Only the match is replaced, so the text around it stays.
				sb.replace(m.start(), m.end(), Html.fromHtml(replaceBuilder
						.toString()));
				// The matcher is rebuilt after every replace because editing sb shifts the
				// positions it found; the loop ends when no tag is left.
				m = p.matcher(sb);
			}

		}

		if (text.contains("%(hl)")) {
			Pattern p = Pattern.compile(HIGHLIGHT_PATTERN);
			Matcher m = p.matcher(sb);

			while (m.find()) {
				// Black text on yellow is set over the match, then the match is replaced by group
				// 2, dropping the %(hl) prefix and the closing %.
				sb.setSpan(new ForegroundColorSpan(Color.BLACK), m.start(), m
						.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new BackgroundColorSpan(Color.YELLOW), m.start(), m
						.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				sb.replace(m.start(), m.end(), m.group(2));
				m = p.matcher(sb);
			}
		}

		// Handle "label":(url)
		if (text.contains("\":(http")) {
			Pattern p = Pattern.compile(LINK_PATTERN);
			Matcher m = p.matcher(sb);

			while (m.find()) {
				// The URLSpan carries group 2 and the visible text becomes group 1, so
				// "docs":(url) shows just docs.
				sb.setSpan(new URLSpan(m.group(2)), m.start(), m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.replace(m.start(), m.end(), m.group(1));
				m = p.matcher(sb);
			}

			return sb;
		}

		if (text.contains("http://")) {
			Linkify.addLinks(sb, Linkify.ALL);
		}

		return sb;

	}

	/**
	 * Shifts the due date by login.tz_offset hours, then picks day-month or month-day order from
	 * date_format; getDueDate must not be null.
	 */
	public static String getDateString(Item item, Login login) {
		Calendar c = Calendar.getInstance();

		c.setTime(item.getDueDate());
		c.add(Calendar.HOUR, login.tz_offset);
		Date dueDate = c.getTime();

		String datePattern;
		if (login.date_format == Todoist.DATE_DDMMYYYY) {
			datePattern = "dd MMM, yyyy";
		} else {
			datePattern = "MMM dd, yyyy";
		}

		// A time is added only for an @ or the whole word at, so a date string such as "friday at
		// 9" adds one, while "sat" or "later" don't.
		if (item.getDateString().contains("@")
				|| item.getDateString().matches(".*\\bat\\b.*")) {
			if (login.time_format == Todoist.TIME_1PM) {
				datePattern += " 'at' h:mm a";
			} else {
				datePattern += " 'at' HH:mm";
			}
		}
		// SimpleDateFormat uses the default locale and time zone, so month names follow the
		// device.
		SimpleDateFormat df = new SimpleDateFormat(datePattern);

		return df.format(dueDate);
	}

	/**
	 * Returns a color for the item's due date compared with the current time.
	 */
	public static int getDateColor(Item item, Login login) {

		Calendar c = Calendar.getInstance();
		// today is the current instant, not midnight, so a due time earlier today already counts
		// as overdue.
		Date today = c.getTime();
		// the last moment of today, and a day on, of tomorrow
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		Date endOfToday = c.getTime();
		c.add(Calendar.DATE, 1);
		Date tomorrow = c.getTime();

		c.setTime(item.getDueDate());
		// Same hour shift as getDateString, so the color matches the date shown.
		c.add(Calendar.HOUR, login.tz_offset);
		Date dueDate = c.getTime();

		int color;
		if (dueDate.before(today)) {
			// overdue color
			color = Color.RED;
		} else if (dueDate.after(tomorrow)) {
			// later color
			color = Color.YELLOW;
		} else if (dueDate.after(endOfToday)) {
			// tomorrow color
			color = Color.BLUE;
		} else {
			// today color
			color = Color.GREEN;
		}
		return color;
	}

	/**
	 * Formats a date given in {@link Todoist#QUERY_DATE_FORMAT}, prefixed
	 * with "Today" or "Tomorrow" where it applies.
	 * 
	 * @param string
	 * @return
	 */
	public static String formatDate(String string) {
		// Text that doesn't parse in QUERY_DATE_FORMAT is returned unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat(Todoist.QUERY_DATE_FORMAT);
		Date date;
		try {
			date = sdf.parse(string);
		} catch (ParseException e) {
			return string;
		}

		SimpleDateFormat outFormat = new SimpleDateFormat("EEE MMM dd");
		Calendar c = Calendar.getInstance();
		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.setTime(date);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// Compares year and day of year with now and with now plus one day; the year check keeps
		// the same day of another year from matching, and Calendar.add rolls over the year end so
		// the first day of the new year counts as Tomorrow on the last day.
		if (c.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR)
				&& c.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR)) {
			string = "Today: " + outFormat.format(date);
		} else if (tomorrow.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR)
				&& tomorrow.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR)) {
			string = "Tomorrow: " + outFormat.format(date);
		} else {
			string = outFormat.format(date);
		}

		return string;
	}

	/**
	 * Theme "0", also the default when unset, selects the dark theme and "1" the light one; any
	 * other value leaves the activity's theme as it is. It must run before the activity's views
	 * are created for setTheme to take effect.
	 */
	public static void setActivityTheme(Activity lActivity) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(lActivity.getBaseContext());
		String theme = settings.getString(PreferencesActivity.THEME, "0");
		if (theme.equals("0")){
			lActivity.setTheme(android.R.style.Theme_Black);
		} else if (theme.equals("1")){
			lActivity.setTheme(android.R.style.Theme_Light);
		}
	}
}
