/*
 * Jackson date deserializer for values written as day-month-year, with or without a time and a
 * zone.
 */
package com.zenvatra.daycarechannelbase.data;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.std.DateDeserializer;

public class DaycareDateDeSerializer extends DateDeserializer {

	@Override
	protected Date _parseDate(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
		// Both formats are built per call because SimpleDateFormat is not thread-safe. A bare
		// dd-MM-yyyy value fails the first pattern and parses with the second as midnight in the
		// default time zone.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss zzzzz", Locale.US);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		Date date = null;
		String dateStr = jsonParser.getText();
		try {
			date = dateTimeFormat.parse(dateStr);
		} catch (Exception e) {
			try {
				date = dateFormat.parse(dateStr);
			} catch (Exception ex) {
				// Neither format matched; the date stays null.
			}
		}

		// Returns null when neither pattern matches, so a bad value becomes a null field instead
		// of an error.
		return date;
	}

}
