package com.velmeren.Helpers;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Decodes an AAMVA barcode that arrives as a list of key events, one per character, so every
 * header field is read by position from that list.
 */
public class AamvaDocumentDecoder {
    /**
     * Input shorter than this cannot hold the fixed header, and it is also the start index for
     * data elements when no subfile offset was decoded.
     */
    private static final int MIN_SUBFILE_OFFSET = 31;
    private static final char AAMVA_COMPLIANCE_INDICATOR = '@';
    public static final String AAMVA_FILETYPE = "ANSI ";

    /**
     * SimpleDateFormat is not thread safe, so these shared instances assume one decode at a time.
     */
    private static final DateFormat sDateFormatUsa = new SimpleDateFormat("MMddyyyy", Locale.US);
    private static final DateFormat sDateFormatCanada = new SimpleDateFormat("yyyyMMdd", Locale.CANADA);
    private static final DateFormat sDateFormatOutput = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    private static final String SIMPLE_FORMAT_DELIMITER = ",";

    // header section event values
    private KeyEvent mDataElementSeparatorEvent;
    private KeyEvent mRecordSeparatorEvent;
    private KeyEvent mSegmentTerminatorEvent;

    // AAMVA file header data
    private String mJurisdictionId;
    private String mSubfileType;
    private Integer mNumberOfEntries;
    private Integer mSubfileOffset;
    private Integer mSubfileLength;
    private Integer mAamvaVersionNumber;
    private Integer mJurisdictionVersionNumber;

    /**
     * Decode the current header section of the input Aamva document.
     * @param rawEvents list of raw key events of the document
     * @return indication as to whether the document header section was decoded successfully
     */
    private boolean decodeHeader(List<KeyEvent> rawEvents) {
        boolean headerDecodeSuccess = false;
        // Returns false only for short input; every later parse failure is logged and the method
        // still reports success.
        if (rawEvents.size() < MIN_SUBFILE_OFFSET) {
            return headerDecodeSuccess;
        }
        // field separator
        mDataElementSeparatorEvent = rawEvents.get(1);
        // record/subfile separator
        mRecordSeparatorEvent = rawEvents.get(2);
        // segment terminator
        mSegmentTerminatorEvent = rawEvents.get(3);

        // Defaults used when the header fields below fail to parse: one entry, and a version high
        // enough to take the longer header layout.
        mNumberOfEntries = 1;
        mAamvaVersionNumber = 9;

        int offset;

        try {
            // jurisdiction identifier
            // 6 chars
            offset = 9;
            StringBuilder jurisdictionId = new StringBuilder();
            for (int i = offset; i < offset + 6; ++i) {
                // A field of n chars is n consecutive events; for example indexes 9 to 14 give the
                // 6 char jurisdiction id.
                char next = (char) rawEvents.get(i).getUnicodeChar();
                jurisdictionId.append(next);
            }
            mJurisdictionId = jurisdictionId.toString();

            // aamva version number
            // 2 chars
            offset = 15;
            StringBuilder aamvaVersion = new StringBuilder();
            for (int k = offset; k < offset + 2; ++k) {
                char next = (char) rawEvents.get(k).getUnicodeChar();
                aamvaVersion.append(next);
            }
            mAamvaVersionNumber = Integer.parseInt(aamvaVersion.toString());
        } catch (Exception e) {
            LogManager.log(e);
        }

        try {
            // Versions above 1 insert a 2 char jurisdiction version at 17, which shifts the entry
            // count, subfile type, offset and length 2 places right (19, 21, 23, 27) compared with
            // the branch below (17, 19, 21, 25).
            if (mAamvaVersionNumber > 1) {
                // jurisdiction version number
                // 2 chars
                offset = 17;
                StringBuilder jurisdictionVersion = new StringBuilder();
                for (int i = offset; i < offset + 2; ++i) {
                    char next = (char) rawEvents.get(i).getUnicodeChar();
                    jurisdictionVersion.append(next);
                }
                mJurisdictionVersionNumber = Integer.parseInt(jurisdictionVersion.toString());

                // number of subfiles/entries
                // 2 chars
                offset += 2;
                StringBuilder numSubfiles = new StringBuilder();
                for (int i = offset; i < offset + 2; ++i) {
                    char next = (char) rawEvents.get(i).getUnicodeChar();
                    numSubfiles.append(next);
                }
                mNumberOfEntries = Integer.parseInt(numSubfiles.toString());

                // subfile type
                // 2 chars
                offset += 2;
                StringBuilder subfileType = new StringBuilder();
                for (int i = offset; i < offset + 2; ++i) {
                    char next = (char) rawEvents.get(i).getUnicodeChar();
                    subfileType.append(next);
                }
                mSubfileType = subfileType.toString();

                // subfile offset
                // 4 chars
                offset += 2;
                StringBuilder subfileOffset = new StringBuilder();
                for (int i = offset; i < offset + 4; ++i) {
                    char next = (char) rawEvents.get(i).getUnicodeChar();
                    subfileOffset.append(next);
                }
                mSubfileOffset = Integer.parseInt(subfileOffset.toString());

                // subfile length
                // 4 chars
                offset += 4;
                StringBuilder subfileLength = new StringBuilder();
                for (int i = offset; i < offset + 4; ++i) {
                    char next = (char) rawEvents.get(i).getUnicodeChar();
                    subfileLength.append(next);
                }
                mSubfileLength = Integer.parseInt(subfileLength.toString());
            } else {
                // number of subfiles/entries
                // 2 chars
                offset = 17;
                StringBuilder numSubfiles = new StringBuilder();
                for (int i = offset; i < offset + 2; ++i) {
                    char next = (char) rawEvents.get(i).getUnicodeChar();
                    numSubfiles.append(next);
                }
                mNumberOfEntries = Integer.parseInt(numSubfiles.toString());

                // subfile type
                // 2 chars
                offset += 2;
                StringBuilder subfileType = new StringBuilder();
                for (int i = offset; i < offset + 2; ++i) {
                    char next = (char) rawEvents.get(i).getUnicodeChar();
                    subfileType.append(next);
                }
                mSubfileType = subfileType.toString();

                // subfile offset
                // 4 chars
                offset += 2;
                StringBuilder subfileOffset = new StringBuilder();
                for (int i = offset; i < offset + 4; ++i) {
                    char next = (char) rawEvents.get(i).getUnicodeChar();
                    subfileOffset.append(next);
                }
                mSubfileOffset = Integer.parseInt(subfileOffset.toString());

                // subfile length
                // 4 chars
                offset += 4;
                StringBuilder subfileLength = new StringBuilder();
                for (int i = offset; i < offset + 4; ++i) {
                    char next = (char) rawEvents.get(i).getUnicodeChar();
                    subfileLength.append(next);
                }
                mSubfileLength = Integer.parseInt(subfileLength.toString());
            }

            // adjust subfile offset
            if (mSubfileOffset != null && mSubfileType != null) {
                mSubfileOffset += mSubfileType.length();
            }
        } catch (Exception e) {
            LogManager.log(e);
        }

        // A header whose fields failed to parse still counts as decoded, and the defaults or
        // earlier values stay in place.
        headerDecodeSuccess = true;

        return headerDecodeSuccess;
    }

    /**
     * Decodes the file type of the current AAMVA document being input.
     * @param rawEvents list of raw key events of the document
     * @return ASCII string representing the file type of the current AAMVA document
     */
    private String decodeFileType(List<KeyEvent> rawEvents) {
        // The file type takes indexes 4 to 8; shorter input yields an empty string, which never
        // equals AAMVA_FILETYPE.
        if (rawEvents.size() < 9) {
            return "";
        }
        StringBuilder fileTypeSegments = new StringBuilder();
        for (int i = 4; i < 9; ++i) {
            char nextFileTypeSegment = (char) rawEvents.get(i).getUnicodeChar();
            fileTypeSegments.append(nextFileTypeSegment);
        }
        return fileTypeSegments.toString();
    }

    /**
     * Determine whether the full document has been received by examining the number
     * of entries (i.e. subfiles) in the current AAMVA document and counting the number
     * of occurrences of the segment terminator to determine
     * whether the final segment terminator has been sent.
     * @param rawEvents list of raw key events of the document
     * @return indication as to whether full document was received
     */
    private boolean isFullDocumentReceived(List<KeyEvent> rawEvents) {
        // One terminator is expected per subfile plus one more for the header, so 2 subfiles need
        // at least 3 terminators; this relies on decodeHeader having set mNumberOfEntries and
        // mSegmentTerminatorEvent.
        boolean isFullDocument = false;
        int segmentTerminatorCount = 0;
        for (KeyEvent next: rawEvents) {
            if (matchEvents(next, mSegmentTerminatorEvent)) {
                ++segmentTerminatorCount;
            }
        }
        if (segmentTerminatorCount >= mNumberOfEntries + 1) {
            isFullDocument = true;
        }
        return isFullDocument;
    }

    /**
     * Events are compared by action, key code, meta state, repeat count and source, not by
     * identity or timestamp; a null on either side never matches.
     */
    private boolean matchEvents(KeyEvent event1, KeyEvent event2) {
        return event1 != null && event2 != null &&
                event1.getAction() == event2.getAction()&&
                event1.getKeyCode() == event2.getKeyCode() &&
                event1.getMetaState() == event2.getMetaState() &&
                event1.getRepeatCount() == event2.getRepeatCount() &&
                event1.getSource() == event2.getSource();
    }

    /**
     * Enumeration of AAMVA field names
     */
    enum AamvaField {
        /**
         * The three-letter code is the map key produced by parse; the description is for display
         * only.
         */
        DATE_OF_BIRTH   ("DBB", "DateOfBirth"),
        EXP_DATE        ("DBA", "ExpirationDate"),
        ISSUE_DATE      ("DBD", "IssueDate"),
        HOLDER_NAME     ("DAA", "HolderName"),
        FAMILY_NAME     ("DCS", "FamilyName"),
        FAMILY_NAME_TRUNCATION ("DDE", "FamilyNameTruncation"),
        FIRST_NAME      ("DAC", "FirstName"),
        FIRST_NAME_TRUNCATION ("DDF", "FirstNameTruncation"),
        MIDDLE_NAME     ("DAD", "MiddleName"),
        MIDDLE_NAME_TRUNCATION ("DDG", "MiddleNameTruncation"),
        DOCUMENT_ID     ("DAQ", "DocumentId");

        private String mAamvaCode;
        private String mDescription;

        public String getEncodedName() {
            return mAamvaCode;
        }

        public String getDescription() {
            return mDescription;
        }

        AamvaField(String aamvaCode, String description) {
            this.mAamvaCode = aamvaCode;
            this.mDescription = description;
        }
    }

    /**
     * Inner class to wrap the parsed Driver License data from Aamva document
     */
    public class DriverLicense {
        public String firstName;
        public String lastName;
        public String documentId;
        public Date dateOfBirth;
        public Date expDate;
        public String issuedOn;

        /**
         * @param aamvaDataMap the decoded Aamva document datafields stored as kvps
         */
        public DriverLicense(HashMap<String, String> aamvaDataMap) {
            this.firstName = aamvaDataMap.get(AamvaField.FIRST_NAME.getEncodedName());
            this.lastName = aamvaDataMap.get(AamvaField.FAMILY_NAME.getEncodedName());
            this.documentId = aamvaDataMap.get(AamvaField.DOCUMENT_ID.getEncodedName());
            this.issuedOn = aamvaDataMap.get(AamvaField.ISSUE_DATE.getEncodedName());
            this.dateOfBirth = fieldToDate(aamvaDataMap.get(AamvaField.DATE_OF_BIRTH.getEncodedName()));
            this.expDate = fieldToDate(aamvaDataMap.get(AamvaField.EXP_DATE.getEncodedName()));

            // fallback to full name if we cannot parse last name
            if (TextUtils.isEmpty(this.lastName)) {
                String fullName = aamvaDataMap.get(AamvaField.HOLDER_NAME.getEncodedName());
                this.lastName = fullName;
                if (!TextUtils.isEmpty(fullName)) {
                    String[] split = fullName.split(",");
                    if (split.length > 0) {
                        this.lastName = split[0].trim();
                    }
                    if (split.length > 1) {
                        this.firstName = split[1].trim();
                    }
                }
            }

            if (this.dateOfBirth != null) {
                // Birth date is set to the start of its day and expiry to the end of its day, so
                // both whole days are included when ages or expiry are checked.
                this.dateOfBirth = DateUtil.beginningOfDay(this.dateOfBirth);
            }
            if (this.expDate != null) {
                this.expDate = DateUtil.endOfDay(this.expDate);
            }
        }

        public DriverLicense(){}

        public String getFullName() {
            String fullName = null;

            if (!TextUtils.isEmpty(lastName)) {
                fullName = this.lastName;
            }

            if (TextUtils.isEmpty(fullName)) {
                fullName = this.firstName;
            } else if (!TextUtils.isEmpty(this.firstName)) {
                fullName = String.format("%s, %s", this.lastName, this.firstName);
            }

            return fullName;
        }

        /**
         * Builds the identity from document id, issue date and last name, skipping empty parts,
         * and returns the String hashCode; different documents can produce the same value.
         */
        public String getHash() {
            String value = "";
            if (!TextUtils.isEmpty(this.documentId)) {
                value = value.concat(this.documentId);
            }
            if (!TextUtils.isEmpty(this.issuedOn)) {
                value = value.concat(this.issuedOn);
            }
            if (!TextUtils.isEmpty(this.lastName)) {
                value = value.concat(this.lastName);
            }
            return String.valueOf(value.hashCode());
        }

        @Override
        public String toString() {
            String result = null;
            // Production output keeps the name, document id and dates out of the text and shows
            // only the hash and whether the dates parsed.
            if (Settings.isProduction()) {
                result = String.format("%s, %s, %s",
                        getHash(),
                        dateOfBirth != null ? "DOB parsed" : null,
                        expDate != null ? "EXP parsed" : null);
            } else {
                result = String.format("%s, %s, %s, %s",
                        getFullName(),
                        this.documentId,
                        dateOfBirth != null ? sDateFormatOutput.format(dateOfBirth) : null,
                        expDate != null ? sDateFormatOutput.format(expDate) : null);
            }

            return result;
        }
    }

    public AamvaDocumentDecoder() {}

    /**
     * Determine whether the current document is an Aamva compliant document.
     * @param rawEvents list of raw key events of the document
     * @return indication as to whether current document is an Aamva compliant document
     */
    public boolean isAamvaFileType(List<KeyEvent> rawEvents) {
        return isCompliantEncoding(rawEvents) && decodeFileType(rawEvents).equals(AAMVA_FILETYPE);
    }

    /**
     * Determine whether the current document has the aamva compliance indicator set.
     * @param rawEvents list of raw key events of the document
     * @return indication as to whether current document is an Aamva compliant document
     */
    public boolean isCompliantEncoding(List<KeyEvent> rawEvents) {
        if (rawEvents.size() > 1 &&
                (char) rawEvents.get(0).getUnicodeChar() == AAMVA_COMPLIANCE_INDICATOR) {
            return true;
        }
        return false;
    }

    /**
     * Helper function for determining whether the current document is parseable
     * Used to avoid running unnecessary algorithms if we already know that
     * this document cannot be parsed successfully
     * @param rawEvents list of raw key events of the document
     * @return whether the current document is able to be parsed
     */
    public boolean isParsable(List<KeyEvent> rawEvents) {
        // header is decoded to obtain the metadata used by the following checks
        return isAamvaFileType(rawEvents) &&
                decodeHeader(rawEvents) &&
                isFullDocumentReceived(rawEvents);
    }

    public DriverLicense parse(List<KeyEvent> rawEvents) {
        // Input that fails the checks gives an empty DriverLicense with all fields null, not null.
        if (!isParsable(rawEvents)) {
            return new DriverLicense();
        }

        // initialize reusable char buffers
        StringBuilder dataElementIdentifierBuffer = new StringBuilder();
        StringBuilder dataElementRecordBuffer = new StringBuilder();

        // initialize map for data element records
        HashMap<String, String> aamvaDataMap = new HashMap<>();

        // offset the rawEvents list to the first actual data element
        int i = mSubfileOffset != null ? mSubfileOffset : MIN_SUBFILE_OFFSET;
        while (i < rawEvents.size()) {
            // parse data element identifiers
            // <LF> denotes termination of document, will return final segment of document
            KeyEvent nextKeyEvent = rawEvents.get(i);
            // The first 3 chars after a separator form the identifier and everything up to the
            // next separator or terminator is its value; for "DACJOHN" this gives DAC -> JOHN.
            if(!matchEvents(nextKeyEvent, mDataElementSeparatorEvent) && !matchEvents(nextKeyEvent, mSegmentTerminatorEvent)) {
                // data element records separated by <LF>
                // data element identifier is only 3 chars long
                if (dataElementIdentifierBuffer.length() < 3) {
                    dataElementIdentifierBuffer.append((char) nextKeyEvent.getUnicodeChar());
                } else {
                    // process the document data element records
                    dataElementRecordBuffer.append((char) nextKeyEvent.getUnicodeChar());
                }
            } else {
                // at this point we have collected both the data element identifiers and records
                // so we can construct the next kvp in the aamva data map
                if (dataElementIdentifierBuffer.length() > 0) {
                    aamvaDataMap.put(dataElementIdentifierBuffer.toString(), dataElementRecordBuffer.toString());
                }
                dataElementIdentifierBuffer = new StringBuilder();
                dataElementRecordBuffer = new StringBuilder();
            }
            ++i;
        }

        return new DriverLicense(aamvaDataMap);
    }

    /**
     * Comma-separated fallback format, in the order DOB, expiry, document id, issue date, last
     * name, first name; missing trailing fields stay null.
     */
    public DriverLicense parse(String s) {
        DriverLicense dl = new DriverLicense();
        if (s.isEmpty()) {
            return dl;
        }
        String[] data = s.split(SIMPLE_FORMAT_DELIMITER);
        if (data.length > 0) {
            dl.dateOfBirth = fieldToDate(data[0].trim());
        }
        if (data.length > 1) {
            dl.expDate = fieldToDate(data[1].trim());
        }
        if (data.length > 2) {
            dl.documentId = data[2].trim();
        }
        if (data.length > 3) {
            dl.issuedOn = data[3].trim();
        }
        if (data.length > 4) {
            dl.lastName = data[4].trim();
        }
        if (data.length > 5) {
            dl.firstName = data[5].trim();
        }
        return dl;
    }

    private Date fieldToDate(String data) {
        // Only 8 char values are tried; any other length gives null.
        if (TextUtils.isEmpty(data) || data.length() != 8) {
            LogManager.log("Unparsable date: %s", data);
            return null;
        }
        Date date = null;
        try {
            // Version 1 or lower is read as yyyyMMdd; otherwise MMddyyyy is tried first, and a
            // result more than 100 years old is taken as a yyyyMMdd value misread.
            if (mAamvaVersionNumber != null && mAamvaVersionNumber <= 1) {
                date = sDateFormatCanada.parse(data);
            } else {
                date = sDateFormatUsa.parse(data);
                if (date.getTime() < DateUtil.addYearsToDate(DateUtil.now(), -100).getTime()) {
                    date = sDateFormatCanada.parse(data);
                }
            }
        } catch (Exception e) {
            LogManager.log(e);
            // A value MMddyyyy cannot parse gets one more try as yyyyMMdd, and null is returned if
            // that fails as well.
            try {
                date = sDateFormatCanada.parse(data);
            } catch (Exception e1) {
                LogManager.log(e1);
            }
        }
        return date;
    }
}
