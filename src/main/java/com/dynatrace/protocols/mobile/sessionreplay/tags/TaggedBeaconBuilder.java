/*
 * Serialises one session-replay or self-monitoring record into byte beacons, each a sequence of
 * tagged fields: a 2-byte tag identifier followed by a fixed-size value or a 4-byte length and
 * bytes. Callers set fields through the chained with-methods and then call build, which validates
 * the fields for the chosen type before any bytes are written. Image, JSON and reason records go
 * through buildReplayBeacon, which splits the payload into numbered chunks sharing one random
 * beacon id when a size limit is set and exceeded. Self-monitoring records are never split; an
 * oversized one fails instead. Every beacon is written by createBeacon in a fixed section order.
 */
package com.dynatrace.protocols.mobile.sessionreplay.tags;

import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType;
import com.dynatrace.protocols.mobile.sessionreplay.ReasonTag;
import com.dynatrace.protocols.mobile.sessionreplay.VisitStoreType;
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.CannotSplitSelfMonitoringBeaconsException;
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidSerializationDataException;
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidTypeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Beacon builder.
 * The beacons may be limited to a max size.
 * The builder will take care of splitting the information in multiple beacons.
 */
public class TaggedBeaconBuilder {

    /**
     * Width in bytes of every tag identifier, written as a big-endian short by addTag.
     */
    public static final int TAG_SIZE = 2;
    /**
     * Sent after the PROTOCOL tag at the start of every beacon.
     */
    private static final short PROTOCOL_VERSION = 5;

    private String visitorId;
    private String visitId;
    private Long startTime;
    private Long endTime;
    private BeaconDataType type;
    /**
     * Any value of zero or below disables size checks and splitting, since both tests require
     * maxSizeInB > 0.
     */
    private int maxSizeInB = -1;
    private String json = null;
    private String imageId = null;
    private ReasonTag reason = null;
    private byte[] image = null;
    /**
     * Written only for JSON beacons, as 0 unless set.
     */
    private short dataVersion = 0;
    private String fullSessionMetrics = null;


    public TaggedBeaconBuilder withVisitorId(String visitorId) {
        this.visitorId = visitorId;
        return this;
    }

    public TaggedBeaconBuilder withVisitId(String visitId) {
        this.visitId = visitId;
        return this;
    }

    public TaggedBeaconBuilder withEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public TaggedBeaconBuilder withStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public TaggedBeaconBuilder withType(BeaconDataType type) {
        this.type = type;
        return this;
    }

    public TaggedBeaconBuilder withJson(String json) {
        this.json = json;
        return this;
    }

    public TaggedBeaconBuilder withImage(byte[] image) {
        this.image = image;
        return this;
    }

    public TaggedBeaconBuilder withImageId(String imageId) {
        this.imageId = imageId;
        return this;
    }

    public TaggedBeaconBuilder withReason(ReasonTag reason) {
        this.reason = reason;
        return this;
    }

    public TaggedBeaconBuilder withMaxBeaconSizeInKb(int maxSizeInKb) {
        // Converts kilobytes to bytes, so 64 gives 65536.
        this.maxSizeInB = maxSizeInKb * 1024;
        return this;
    }

    public TaggedBeaconBuilder withMaxBeaconSizeInB(int maxSizeInB) {
        this.maxSizeInB = maxSizeInB;
        return this;
    }

    public TaggedBeaconBuilder withDataVersion(short dataVersion) {
        this.dataVersion = dataVersion;
        return this;
    }

    public TaggedBeaconBuilder withFullSessionMetrics(String fullSessionMetrics) {
        this.fullSessionMetrics = fullSessionMetrics;
        return this;
    }

    public List<byte[]> build() throws InvalidSerializationDataException, CannotSplitSelfMonitoringBeaconsException, InvalidTypeException {
        // Runs first so a null type fails with InvalidSerializationDataException before the switch
        // could dereference it.
        validatePreconditions();

        switch (type) {
            case IMAGE:
            case JSON:
            case REASON:
                return buildReplayBeacon();

            case SELF_MONITORING:
                return buildSelfMonitoringBeacon();

            // Reached for any type not listed above.
            default:
                throw new InvalidTypeException("Type should be Valid");
        }
    }


    private List<byte[]> buildSelfMonitoringBeacon() throws CannotSplitSelfMonitoringBeaconsException, InvalidSerializationDataException {
        String beaconId = UUID.randomUUID().toString();
        // The self-monitoring payload travels in the FULL_SESSION_SELF_MONITORING section written
        // by addV4Tags, so the whole beacon is built once and then measured.
        byte[] beacon = createBeacon(getDataToBeSent(), beaconId);//self-monitoring beacons cannot be split
        if (maxSizeInB > 0 && beacon.length > maxSizeInB) {
            throw new CannotSplitSelfMonitoringBeaconsException();
        }

        return Collections.singletonList(beacon);
    }

    private List<byte[]> buildReplayBeacon() throws InvalidSerializationDataException {
        // Validation has already ensured both ids are non-null for replay types; lengths are byte
        // counts in the platform default encoding.
        byte[] visitorBytes = visitorId.getBytes();
        byte[] visitBytes = visitId.getBytes();
        List<byte[]> beacons = new ArrayList<>();
        byte[] data = getDataToBeSent();

        String beaconId = UUID.randomUUID().toString();
        // Estimated fixed overhead of one beacon: each term is a tag plus either a fixed value
        // size from Tags or a 4-byte length and its bytes, with the final tag and length reserved
        // for the payload field.
        int headerSize = TAG_SIZE + Tags.PROTOCOL.getSize() +
                TAG_SIZE + Integer.BYTES + visitorBytes.length +
                TAG_SIZE + Integer.BYTES + visitBytes.length +
                TAG_SIZE + Tags.TYPE.getSize() +
                TAG_SIZE + Tags.VISIT_STORE.getSize() +
                TAG_SIZE + Tags.START_TIME.getSize() +
                TAG_SIZE + Tags.END_TIME.getSize() +
                TAG_SIZE + Tags.SEQUENCE_NUMBER.getSize() +
                TAG_SIZE + Tags.TOTAL.getSize() +
                TAG_SIZE + Integer.BYTES + beaconId.length() +
                TAG_SIZE + Tags.DATA_VERSION.getSize() +
                TAG_SIZE + Integer.BYTES;

        if (type == BeaconDataType.IMAGE) {
            byte[] imageIdBytes = imageId.getBytes();
            headerSize += TAG_SIZE + Integer.BYTES + imageIdBytes.length;
        }

        // Splitting happens only when a limit is set and the header estimate plus the payload
        // exceeds it.
        if (maxSizeInB > 0 && headerSize + data.length > maxSizeInB) {
            int maxDataSize = maxSizeInB - headerSize;

            if (maxDataSize <= 0) {
                throw new InvalidSerializationDataException("Max beacon size less or equal to headers size");
            }

            int from = 0;
            // Rounds up so the last partial chunk gets its own beacon: with 2500 data bytes and a
            // 1000-byte limit over a 200-byte header, maxDataSize is 800 and 2500 / 800 = 3.125
            // gives 4 chunks.
            int chunks = new BigDecimal(data.length).divide(new BigDecimal(maxDataSize), RoundingMode.UP).intValue();
            for (int i = 0; i < chunks; i++) {
                // Caps the end at data.length, so in the example the chunks cover 0-800, 800-1600,
                // 1600-2400 and 2400-2500.
                int to = Math.min(from + maxDataSize, data.length);
                byte[] chunk = Arrays.copyOfRange(data, from, to);

                // All chunks share beaconId so they can be regrouped, and carry sequence numbers 1
                // to chunks with chunks as the total.
                beacons.add(createBeacon(chunk, beaconId, i + 1, chunks));//we starts counting from 1
                from += maxDataSize;
            }
        } else {
            beacons.add(createBeacon(data, beaconId));
        }

        return beacons;
    }

    private byte[] createBeacon(byte[] data, String beaconId) throws InvalidSerializationDataException {
        // The -1 pair marks an unsplit beacon, so SEQUENCE_NUMBER and TOTAL are left out.
        return createBeacon(data, beaconId, -1, -1);
    }

    private byte[] createBeacon(byte[] data, String beaconId, Integer sequenceNumber, Integer totalBeacons) throws InvalidSerializationDataException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Sections are written in this fixed order, which sets the byte layout of the beacon.
        addV2Tags(outputStream, data, beaconId, sequenceNumber, totalBeacons);
        addV3Tags(outputStream);
        addV4Tags(outputStream);
        addV5Tags(outputStream, data);

        return outputStream.toByteArray();
    }

    private void addTag(ByteArrayOutputStream outputStream, Tags tag) throws IOException {
        // ByteBuffer is big-endian by default, so the identifier goes high byte first.
        outputStream.write(ByteBuffer.allocate(TAG_SIZE).putShort(tag.getIdentifier()).array());
    }

    /**
     * Writes variable-length fields: tag, 4-byte big-endian length, then the bytes themselves.
     */
    private void addSizedData(ByteArrayOutputStream outputStream, Tags tag, byte[] data) throws IOException {
        addTag(outputStream, tag);
        outputStream.write(ByteBuffer.allocate(Integer.BYTES).putInt(data.length).array());
        outputStream.write(data);
    }

    private void addLong(ByteArrayOutputStream outputStream, long value) throws IOException {
        outputStream.write(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    private void addInt(ByteArrayOutputStream outputStream, int value) throws IOException {
        outputStream.write(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    private void addShort(ByteArrayOutputStream outputStream, short value) throws IOException {
        outputStream.write(ByteBuffer.allocate(Short.BYTES).putShort(value).array());
    }

    /**
     * Writes the common header and, for IMAGE and JSON only, the payload; any IOException from the
     * stream becomes InvalidSerializationDataException.
     */
    private void addV2Tags(ByteArrayOutputStream outputStream, byte[] data, String beaconId, Integer sequenceNumber, Integer totalBeacons) throws InvalidSerializationDataException {
        try {
            addTag(outputStream, Tags.PROTOCOL);
            addShort(outputStream, PROTOCOL_VERSION);

            // Visitor and visit ids are optional here because self-monitoring beacons may omit
            // them.
            if (visitorId != null) {
                byte[] visitorBytes = visitorId.getBytes();
                addSizedData(outputStream, Tags.VISITOR, visitorBytes);
            }

            if (visitId != null) {
                byte[] visitBytes = visitId.getBytes();
                addSizedData(outputStream, Tags.VISIT, visitBytes);
            }

            // Self-monitoring beacons carry no visit-store field.
            if (!BeaconDataType.SELF_MONITORING.equals(type)) {
                addTag(outputStream, Tags.VISIT_STORE);
                outputStream.write(VisitStoreType.VISIT_STORE_TWO.getVisitStoreId());
            }

            addTag(outputStream, Tags.TYPE);
            outputStream.write(type.getSerializedId());

            if (startTime != null) {
                addTag(outputStream, Tags.START_TIME);
                addLong(outputStream, startTime);
            }

            if (endTime != null) {
                addTag(outputStream, Tags.END_TIME);
                addLong(outputStream, endTime);
            }

            // Both values are -1 only for unsplit beacons.
            if (sequenceNumber != -1 && totalBeacons != -1) {
                addTag(outputStream, Tags.SEQUENCE_NUMBER);
                addInt(outputStream, sequenceNumber);

                addTag(outputStream, Tags.TOTAL);
                addInt(outputStream, totalBeacons);
            }

            addSizedData(outputStream, Tags.BEACON_ID, beaconId.getBytes());

            if (type == BeaconDataType.IMAGE) {
                if (imageId != null) {
                    byte[] imageIdBytes = imageId.getBytes();
                    addSizedData(outputStream, Tags.IMAGE_ID, imageIdBytes);

                }
                // For split beacons data is the current chunk, not the whole image.
                addSizedData(outputStream, Tags.IMAGE, data);
            } else if (type == BeaconDataType.JSON) {
                addSizedData(outputStream, Tags.JSON, data);
            }
        } catch (IOException e) {
            throw new InvalidSerializationDataException("Impossible serialization. There was a problem trying to convert to bytes one of the fields");
        }
    }

    /**
     * Only JSON beacons carry the data version.
     */
    private void addV3Tags(ByteArrayOutputStream outputStream) throws InvalidSerializationDataException {
        try {
            if (type == BeaconDataType.JSON) {
                addTag(outputStream, Tags.DATA_VERSION);
                addShort(outputStream, this.dataVersion);
            }
        } catch (IOException e) {
            throw new InvalidSerializationDataException("Impossible serialization. There was a problem trying to convert to bytes data version");
        }
    }

    /**
     * Self-monitoring beacons carry their payload here, since addV2Tags writes no data section for
     * that type; validation guarantees fullSessionMetrics is non-null.
     */
    private void addV4Tags(ByteArrayOutputStream outputStream) throws InvalidSerializationDataException {
        try {
            if (type == BeaconDataType.SELF_MONITORING) {
                byte[] fullSessionMetricsBytes = fullSessionMetrics.getBytes();
                addSizedData(outputStream, Tags.FULL_SESSION_SELF_MONITORING, fullSessionMetricsBytes);
            }
        } catch (IOException e) {
            throw new InvalidSerializationDataException("Impossible serialization. There was a problem trying to convert to bytes full session metrics");
        }
    }

    /**
     * The reason payload is the single serialised-id byte from getDataToBeSent, written directly
     * after the tag with no length prefix, matching REASON's fixed size of one byte.
     */
    private void addV5Tags(ByteArrayOutputStream outputStream, byte[] data) throws InvalidSerializationDataException {
        try {
            if (type == BeaconDataType.REASON && reason != null) {
                addTag(outputStream, Tags.REASON);
                outputStream.write(data);
            }
        } catch (IOException e) {
            throw new InvalidSerializationDataException("Impossible serialization. There was a problem trying to convert to bytes reason tag");
        }
    }

    private void validatePreconditions() throws InvalidSerializationDataException {
        if (type == null) {
            throw new InvalidSerializationDataException("Please specify Beacon type");
        }

        validateReplayBeaconsPreconditions();

        validateSelfMonitoringBeaconsPreconditions();
    }

    private void validateReplayBeaconsPreconditions() throws InvalidSerializationDataException {
        // Only replay types are checked here; other types return at once.
        if (type != BeaconDataType.IMAGE && type != BeaconDataType.JSON && type != BeaconDataType.REASON) {
            return;
        }

        // Replay beacons need both ids and both times, plus the field for their own type: image id
        // and image, json, or reason.
        if (visitorId == null ||
                visitId == null ||
                endTime == null ||
                startTime == null ||
                (type == BeaconDataType.IMAGE && (imageId == null || image == null)) ||
                (type == BeaconDataType.JSON && json == null) ||
                (type == BeaconDataType.REASON && reason == null)) {
            throw new InvalidSerializationDataException("Wrong fields for " + type + " beacon type");
        }
    }

    private void validateSelfMonitoringBeaconsPreconditions() throws InvalidSerializationDataException {
        // Self-monitoring needs only the metrics string; the ids and times stay optional.
        if (type == BeaconDataType.SELF_MONITORING && fullSessionMetrics == null) {
            throw new InvalidSerializationDataException("Wrong fields for selfmonitoring beacon type");
        }
    }

    /**
     * Picks the payload bytes for the current type; the last branch is reached only for
     * SELF_MONITORING, as build routes other types away before calling it.
     */
    private byte[] getDataToBeSent() {
        if (type == BeaconDataType.IMAGE) {
            return image;
        } else if (type == BeaconDataType.JSON) {
            return json.getBytes();
        } else if (type == BeaconDataType.REASON) {
            return new byte[]{reason.getSerializedId()};
        } else {
            return fullSessionMetrics.getBytes();
        }
    }
}
