/*
 * Static helpers used across the app: QR drawable construction, list and iterable utilities,
 * XmlPullParser event checks, hex digests, AES key and IV derivation, UTF-8 byte counting,
 * duration unit conversion and Matrix factories. Most members stand alone. The exceptions are that
 * defaultIV and defaultKey hash their seed through sha256Hex, utf8Length formats one error with
 * StringConcat, and closeWithSuppressed rethrows through sneakyThrow. defaultIV and defaultKey
 * cache their seeds in static fields of PfxStreams, which are fetched from the native bridge the
 * first time empty input arrives.
 */
package app.util;

import android.content.ContentResolver;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.github.alexzhirkevich.customqrgenerator.QrData;
import com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable;
import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorOptions;

import com.google.common.base.Predicate;

import com.synedor.leanback.utils.SboxNative;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import storage.PfxStreams;

import kotlin.Pair;
import kotlin.time.DurationUnit;
import kotlin.time.DurationUnitKt;

import kotlinx.serialization.json.JsonPrimitive;

public class CommonUtils {

    // Bit 2 of the mask asks for the default options.
    public static Drawable buildDrawable(QrData image,
                                         QrVectorOptions drawable,
                                         Charset charset,
                                         int i
    ) {
        QrVectorOptions dw;
        // Only the bit with value 2 is tested. With i = 2 or 3 the builder's default options
        // replace the given ones; with i = 0 or 1 the given options are used as they are.
        if ((i & 2) != 0) {
            dw = new QrVectorOptions.Builder().build();
        } else {
            dw = drawable;
        }

        return new QrCodeDrawable(image, dw, null);
    }


    public static final <T> List<Pair<T, T>> cartesianPairs(final List<? extends T> receiver) {

        // Produces size * size pairs in row order, including each element paired with itself and
        // both orders of every pair: [a, b] gives (a,a), (a,b), (b,a), (b,b). An empty list gives
        // an empty result.
        int size = receiver.size();
        ArrayList a = new ArrayList(receiver.size() * size);
        Iterator iterator = receiver.iterator();
        while (iterator.hasNext()) {
            Object t1 = iterator.next();
            Iterator iterator2 = receiver.iterator();
            while (iterator2.hasNext()) {
                a.add(new Pair(t1, iterator2.next()));
            }
        }
        return a;

    }

    public static <T> T firstOrDefault(Iterable<? extends T> iterable, T t) {
        Iterator<? extends T> it = iterable.iterator();
        // An empty iterable returns the default; otherwise only the first element is read.
        return it.hasNext() ? (T) it.next() : t;
    }


    public static <T> T last(Iterable<T> iterable) {
        // Non-list iterables are walked to the end. On an empty one the first next() throws
        // NoSuchElementException from the iterator, matching the explicit throw on the list path.
        if (!(iterable instanceof List)) {
            Iterator<T> it = iterable.iterator();
            T t;
            do {
                t = it.next();
            } while (it.hasNext());
            return t;
        }
        // Lists are read by index in constant time instead of being iterated.
        List list = (List) iterable;
        if (!list.isEmpty()) {
            return (T) list.get(list.size() - 1);
        }
        throw new NoSuchElementException();
    }

    public static boolean isEndTagNamed(XmlPullParser xmlPullParser,  String str) throws XmlPullParserException {
        // Event type 3 is XmlPullParser.END_TAG. The name is compared with equals, so a null str
        // yields false.
        return xmlPullParser.getEventType() == 3 && xmlPullParser.getName().equals(str);
    }

    public static String sha256Hex(String str) {
        try {
            MessageDigest harshing = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            harshing.update(str.getBytes());
            byte[] bytes = harshing.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte
                // digest.
                sb.append(String.format("%02x", new Object[]{Byte.valueOf(b)}));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null input, yields null instead of throwing.
            return null;
        }
    }

    // Falls back to the IV seed from the native side when none is given.
    public static AlgorithmParameterSpec defaultIV(String str) {
        // The IV is the first 16 hex characters of the seed's SHA-256, taken as UTF-8 bytes, so it
        // is 16 bytes long, the AES block size. If no seed is obtained, sha256Hex(null) returns
        // null, substring throws, and the catch returns null.
        try {
            if (str == null || str.isEmpty()) {
                if (PfxStreams.defaultIv == null) {
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("function", "system.defaultIV");
                        // The result is kept in a shared static, so later calls with empty input
                        // reuse it without another native call.
                        PfxStreams.defaultIv = SboxNative.getInstance().sboxJniCall(jSONObject.toString());
                    } catch (JSONException e) {
                    }
                }
                str = PfxStreams.defaultIv;
            }
            String hex = sha256Hex(str).substring(0, 16);
            return new IvParameterSpec(hex.getBytes("UTF-8"));
        } catch (Exception e2) {
            return null;
        }
    }

    // Falls back to the key seed from the native side when none is given.
    public static Key defaultKey(String str) {
        // Uses the same scheme as defaultIV but with 32 hex characters, so the key is 32 bytes, an
        // AES-256 key. Any failure returns null.
        try {
            if (str == null || str.isEmpty()) {
                if (PfxStreams.defaultKey == null) {
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("function", "system.defaultKey");
                        PfxStreams.defaultKey = SboxNative.getInstance().sboxJniCall(jSONObject.toString());
                    } catch (JSONException e) {
                    }
                }
                str = PfxStreams.defaultKey;
            }
            String hex = sha256Hex(str).substring(0, 32);
            return new SecretKeySpec(hex.getBytes("UTF-8"), "AES");
        } catch (Exception e2) {
            return null;
        }
    }

    // Counts the UTF-8 bytes of str between i and i2; bits of i3 select the default bounds.
    public static long utf8Length(String str, int i, int i2, int i3) {
        // Example: i3 = 3 measures the whole string, while i3 = 1 keeps the given end and starts
        // at 0.
        if ((i3 & 1) != 0) {
            i = 0;
        }
        if ((i3 & 2) != 0) {
            i2 = str.length();
        }
        // Bounds are checked after the defaults are applied, requiring 0 <= begin <= end <=
        // length.
        if (i < 0) {
            throw new IllegalArgumentException("beginIndex < 0: " + i);
        }
        if (i2 < i) {
            throw new IllegalArgumentException(StringConcat.concat("endIndex < beginIndex: ", i2, " < ", i));
        }
        if (i2 > str.length()) {
            throw new IllegalArgumentException(new StringBuilder("endIndex > string.length: ").append(i2).append(" > ").append(str.length()).toString());
        }

        long j = 0;
        while (i < i2) {
            char charAt = str.charAt(i);

            // Byte counts follow UTF-8: below 0x80 one byte, below 0x800 two, and any other
            // non-surrogate char three. Example: "aé€" counts 1 + 2 + 3 = 6.
            if (charAt < 128) {
                j += 1;
            } else if (charAt < 2048) {
                j += 2;
            } else if (charAt < 55296 || charAt > 57343) {
                j += 3;
            } else {
                // A high surrogate (up to 0xDBFF) followed by a low surrogate inside the range is
                // one supplementary code point of four bytes and consumes both chars. Any other
                // surrogate counts one byte and advances by one. The continue skips the shared i
                // += 1 because i has already been advanced.
                int i6 = i + 1;
                char charAt2 = i6 < i2 ? str.charAt(i6) : '\0';

                if (charAt <= 56319 && charAt2 >= 56320 && charAt2 <= 57343) {
                    j += 4;
                    i += 2;
                } else {
                    j++;
                    i = i6;
                }
                continue;
            }
            i += 1;
        }
        return j;
    }

    public static void closeWithSuppressed(Closeable closeable, Throwable th) {
        try {
            if (closeable != null) {
                // With no pending throwable, a close failure propagates. With one, the close
                // failure is attached to it as suppressed, so the original stays primary.
                if (th == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Throwables escape through sneakyThrow, so checked exceptions from close propagate
            // without this method declaring them.
            throw sneakyThrow(thrown);
        }
    }

    public static double convertDouble(double d, DurationUnit sourceUnit, DurationUnit targetUnit) {
        long j = 1;
        // Converts one source unit into the target unit. A positive count means the target is
        // finer: 1 second is 1000 milliseconds, so 1.5 s becomes 1500.0 ms.
        long convert = DurationUnitKt.toTimeUnit(targetUnit).convert(j, DurationUnitKt.toTimeUnit(sourceUnit));
        if (convert > 0) {
            return d * ((double) convert);
        }
        // A coarser target truncates that count to 0, so the inverse ratio is used as a divisor
        // instead: 90 seconds to minutes divides by 60, giving 1.5.
        return d / ((double) DurationUnitKt.toTimeUnit(sourceUnit).convert(j, DurationUnitKt.toTimeUnit(targetUnit)));
    }

    public static long convertDuration(long j, DurationUnit sourceUnit, DurationUnit targetUnit) {
        // TimeUnit.convert truncates toward zero and saturates at Long.MIN_VALUE and
        // Long.MAX_VALUE, so 1999 ms converts to 1 second.
        return DurationUnitKt.toTimeUnit(targetUnit).convert(j, DurationUnitKt.toTimeUnit(sourceUnit));
    }

    public static long convertDurationUnit(long j, DurationUnit sourceUnit, DurationUnit targetUnit) {
        // Same conversion and truncation as convertDuration.
        return DurationUnitKt.toTimeUnit(targetUnit).convert(j, DurationUnitKt.toTimeUnit(sourceUnit));
    }

    public static void checkToIndex(int toIndex, int size) {
        // toIndex equal to size is allowed, because it is an exclusive upper bound.
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    public static String getAttributeValueByName(XmlPullParser xmlPullParser, String str) {
        int attributeCount = xmlPullParser.getAttributeCount();
        // Returns the value of the first attribute whose name, as the parser reports it, equals
        // str, or null if none matches.
        for (int i = 0; i < attributeCount; i++) {
            if (xmlPullParser.getAttributeName(i).equals(str)) {
                return xmlPullParser.getAttributeValue(i);
            }
        }
        return null;
    }

    public static final int parseIntValue(JsonPrimitive value) {
        // Throws NumberFormatException when the content is not a plain int, such as "1.5" or a
        // number outside the int range.
        return Integer.parseInt(value.getContent());
    }

    public static boolean isMediaStoreUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || !"media".equals(uri.getAuthority())) {
            return false;
        }
        return true;
    }

    public static boolean isStartTag(XmlPullParser xmlPullParser) throws XmlPullParserException {
        // Event type 2 is XmlPullParser.START_TAG.
        return xmlPullParser.getEventType() == 2;
    }

    public static boolean isStartTagNamed(XmlPullParser xmlPullParser, String str) throws XmlPullParserException {
        return isStartTag(xmlPullParser) && xmlPullParser.getName().equals(str);
    }

    public static boolean isValidSize(int i, int i2) {
        // Integer.MIN_VALUE in either argument rejects. Otherwise the first must be at most 512
        // and the second at most 384, with no lower bound, so negative values pass.
        return i != Integer.MIN_VALUE && i2 != Integer.MIN_VALUE && i <= 512 && i2 <= 384;
    }

    public static String md5Hex(String str) {

        String str2 = "";
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes, unlike sha256Hex, which uses the default charset.
            instance.update(str.getBytes("UTF-8"));
            byte[] digest = instance.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Adding 256 to the unsigned byte forces three hex digits, and substring(1) drops
                // the leading 1 to keep zero padding: 0x0a gives 266, then "10a", then "0a".
                stringBuffer.append(Integer.toString((digest[i] & 255) + 256, 16).substring(1));
            }
            str2 = stringBuffer.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returns an empty string if MD5 or UTF-8 is unavailable.
        return str2;
    }

    public static final Matrix rotationMatrix(float f, float f2, float f3) {
        Matrix matrix = new Matrix();
        // setRotate replaces any existing transform with a rotation of f degrees about the pivot
        // (f2, f3).
        matrix.setRotate(f, f2, f3);
        return matrix;
    }

    // Removes matching items after index i2, then every item in [i, i2).
    public static <T> void removeMatchingInRange(List<T> list, Predicate<? super T> eVar, int i, int i2) {
        // Scans from the end so that removals never shift indices not yet visited. The index i2
        // itself is neither tested nor removed. Example: with size 6, i = 1 and i2 = 3, indices 5
        // and 4 are tested, then 2 and 1 are removed, keeping 0 and 3.
        for (int i3 = list.size(); --i3 > i2; ) {
            if (eVar.apply(list.get(i3))) {
                list.remove(i3);
            }
        }
        while (true) {
            i2--;
            if (i2 >= i) {
                list.remove(i2);
            } else {
                return;
            }
        }
    }

    public static final Matrix translationMatrix(float f, float f2) {
        Matrix matrix = new Matrix();
        // setTranslate replaces any existing transform with a pure translation.
        matrix.setTranslate(f, f2);
        return matrix;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable propagates unchanged whatever its type. The
        // RuntimeException return type only lets callers write throw sneakyThrow(x).
        throw (T) thrown;
    }
}
