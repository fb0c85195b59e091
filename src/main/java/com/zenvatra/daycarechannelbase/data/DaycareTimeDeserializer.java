/*
 * Jackson deserializer that turns an HH:mm:ss string into milliseconds since midnight UTC, stored
 * as a Long.
 */
package com.zenvatra.daycarechannelbase.data;

import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class DaycareTimeDeserializer extends JsonDeserializer<Long> {

    @Override
    public Long deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        return parseTime(jsonParser, deserializationContext);
    }

    public Long parseTime(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // UTC keeps the device offset out of the result. For example, 01:30:00 gives 1×3,600,000 +
        // 30×60,000 = 5,400,000 ms.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String text = jsonParser.getText();
        Long value;
        // Null or empty text yields null rather than 0, so a missing time stays distinct from
        // midnight.
        if (TextUtils.isEmpty(text)) {
            value = null;
        } else {
            try {
                Date date = timeFormat.parse(text);
                value = date.getTime();
            } catch (ParseException e) {
                // Non-empty text that does not match the pattern fails the whole deserialization
                // with an unchecked exception.
                throw new RuntimeException(e);
            }
        }
        return value;
    }
}
