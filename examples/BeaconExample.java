/*
 * Builds JSON beacons from a JSON string and a maximum size in bytes taken from the command line,
 * then decodes each beacon's tag-length-value layout and prints every tag with its value. Each
 * entry begins with a short tag identifier, followed either by a value whose size the tag fixes
 * or, when that size is zero, by an int length and that many bytes.
 */
import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType;
import com.dynatrace.protocols.mobile.sessionreplay.tags.TaggedBeaconBuilder;
import com.dynatrace.protocols.mobile.sessionreplay.tags.Tags;
import com.dynatrace.protocols.mobile.sessionreplay.utils.DimensionUtils;

import java.util.List;

public class BeaconExample {

    /**
     * args[0] is the JSON payload and args[1] the byte limit; missing or non-numeric arguments
     * throw before any beacon is built.
     */
    public static void main(String[] args) throws Exception {
        long now = System.currentTimeMillis();
        List<byte[]> beacons = new TaggedBeaconBuilder()
                .withType(BeaconDataType.JSON)
                .withVisitorId("visitor-1")
                .withVisitId("visit-1")
                .withStartTime(now - 1000)
                .withEndTime(now)
                .withJson(args[0])
                .withMaxBeaconSizeInB(Integer.parseInt(args[1]))
                .build();

        for (byte[] beacon : beacons) {
            System.out.println(beacon.length + " bytes");
            int index = 0;
            while (index < beacon.length) {
                Tags tag = Tags.fromIdentifier(DimensionUtils.getShort(beacon, index));
                index += DimensionUtils.SHORT_SIZE;
                int size = tag.getSize();
                // A declared size of zero marks a variable-length tag, so the real length is read
                // from the int that follows the identifier.
                if (size == 0) {
                    size = DimensionUtils.getInt(beacon, index);
                    index += DimensionUtils.INT_SIZE;
                }
                // The tag's declared size is passed next to the resolved size so readValue can
                // tell variable-length values (declared 0) from fixed ones.
                System.out.println(tag + " " + readValue(beacon, index, tag.getSize(), size));
                index += size;
            }
        }
    }

    /**
     * Chooses the decoder by the tag's declared fixed size; 0 decodes size bytes as UTF-8, and any
     * size matching no case reads one byte.
     */
    private static Object readValue(byte[] beacon, int index, int tagSize, int size) {
        switch (tagSize) {
            case 0:
                return DimensionUtils.getUtf8String(beacon, index, size);
            case DimensionUtils.LONG_SIZE:
                return DimensionUtils.getLong(beacon, index);
            case DimensionUtils.INT_SIZE:
                return DimensionUtils.getInt(beacon, index);
            case DimensionUtils.SHORT_SIZE:
                return DimensionUtils.getShort(beacon, index);
            default:
                return beacon[index];
        }
    }
}
