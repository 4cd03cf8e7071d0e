package com.quaredex.igate.message.iso8583;

import java.util.Map;
import java.util.TreeMap;

/**
 * Iso8583 Data element Map
 */
public class Iso8583DataElementMap {

    /** Iso Message Specification */
    protected final Map<Integer, Iso8583DataElement> dataElementMap = new TreeMap<Integer, Iso8583DataElement>();

    /**
     * Entries are keyed by bitmap index in a TreeMap, so iteration is in ascending bitmap order.
     * The types and lengths passed here, not the notes above each entry, decide how each element
     * is handled. For example, element 36 is declared variable with maximum 104, giving a 3-digit
     * prefix. Element 39 has length 2, and element 7 is treated as a string.
     */
    public Iso8583DataElementMap() {

        // Primary Account Number, b..19, LLVAR
        putDataElement(new Iso8583DataElement(2, Iso8583DataElement.TYPE_NUMBER, 19, true));

        // Processing Code, n6
        putDataElement(new Iso8583DataElement(3, Iso8583DataElement.TYPE_NUMBER, 6, false));

        // Amount, Transaction, n12
        putDataElement(new Iso8583DataElement(4, Iso8583DataElement.TYPE_NUMBER, 12, false));

        // Amount, Settlement, n12
        putDataElement(new Iso8583DataElement(5, Iso8583DataElement.TYPE_NUMBER, 12, false));

        // Amount, Cardholder Billing, n12
        putDataElement(new Iso8583DataElement(6, Iso8583DataElement.TYPE_NUMBER, 12, false));

        // Transmission Date and Time, n10
        putDataElement(new Iso8583DataElement(7, Iso8583DataElement.TYPE_STRING, 10, false));

        // Conversion Rate, Settlement, n8
        putDataElement(new Iso8583DataElement(9, Iso8583DataElement.TYPE_NUMBER, 8, false));

        // Conversion Rate, Cardholder Billing, n8
        putDataElement(new Iso8583DataElement(10, Iso8583DataElement.TYPE_NUMBER, 8, false));

        // System Trace Audit Number (STAN), n6
        putDataElement(new Iso8583DataElement(11, Iso8583DataElement.TYPE_NUMBER, 6, false));

        // Local Transaction Time(YYMMDD), ans6
        putDataElement(new Iso8583DataElement(12, Iso8583DataElement.TYPE_STRING, 6, false));

        // Local Transaction Time(MMDD), ans4
        putDataElement(new Iso8583DataElement(13, Iso8583DataElement.TYPE_STRING, 4, false));

        // Expiration Date, ans4
        putDataElement(new Iso8583DataElement(14, Iso8583DataElement.TYPE_STRING, 4, false));

        // Settlement Date, ans4
        putDataElement(new Iso8583DataElement(15, Iso8583DataElement.TYPE_STRING, 4, false));

        // Merchant alias??, ans4
        putDataElement(new Iso8583DataElement(16, Iso8583DataElement.TYPE_STRING, 4, false));

        // Merchant National Code, n4
        putDataElement(new Iso8583DataElement(17, Iso8583DataElement.TYPE_NUMBER, 4, false));

        // Merchant Category Code, n4
        putDataElement(new Iso8583DataElement(18, Iso8583DataElement.TYPE_NUMBER, 4, false));

        // POS Entry Mode, n3
        putDataElement(new Iso8583DataElement(19, Iso8583DataElement.TYPE_NUMBER, 3, false));

        // Acquiring Institution code, n3
        putDataElement(new Iso8583DataElement(22, Iso8583DataElement.TYPE_NUMBER, 3, false));

        // Card Sequence Number, n3
        putDataElement(new Iso8583DataElement(23, Iso8583DataElement.TYPE_NUMBER, 3, false));

        // Function code, n3
        putDataElement(new Iso8583DataElement(24, Iso8583DataElement.TYPE_NUMBER, 3, false));

        // Point of Service Condition Code, n2
        putDataElement(new Iso8583DataElement(25, Iso8583DataElement.TYPE_NUMBER, 2, false));

        // Point of Service PIN Capture Code, n2
        putDataElement(new Iso8583DataElement(26, Iso8583DataElement.TYPE_NUMBER, 2, false));

        // Amount, Transaction Fee, an9??
        putDataElement(new Iso8583DataElement(28, Iso8583DataElement.TYPE_STRING, 9, false));

        // Acquiring Institution Id Code, n11, LLVAR
        putDataElement(new Iso8583DataElement(32, Iso8583DataElement.TYPE_NUMBER, 11, true));

        // Track 2 Data, n11, LLVAR
        putDataElement(new Iso8583DataElement(33, Iso8583DataElement.TYPE_NUMBER, 11, true));

        // Track 3 Data, z28, LLVAR
        putDataElement(new Iso8583DataElement(34, Iso8583DataElement.TYPE_NUMBER, 28, true));

        // Track 1 Data, z37, LLVAR
        putDataElement(new Iso8583DataElement(35, Iso8583DataElement.TYPE_STRING, 37, true));

        // Retrieval Reference Number, anp12
        putDataElement(new Iso8583DataElement(36, Iso8583DataElement.TYPE_STRING, 104, true));

        // Approval Code, anp12
        putDataElement(new Iso8583DataElement(37, Iso8583DataElement.TYPE_STRING, 12, false));

        // Response Code, anp6
        putDataElement(new Iso8583DataElement(38, Iso8583DataElement.TYPE_STRING, 6, false));

        // Service Code, an3
        putDataElement(new Iso8583DataElement(39, Iso8583DataElement.TYPE_STRING, 2, false));

        // Card Acceptor Terminal Id, ans8
        putDataElement(new Iso8583DataElement(41, Iso8583DataElement.TYPE_STRING, 8, false));

        // Card Acceptor Id Code, ans15
        putDataElement(new Iso8583DataElement(42, Iso8583DataElement.TYPE_STRING, 15, false));

        // Card Acceptor Name/Location, ans40
        putDataElement(new Iso8583DataElement(43, Iso8583DataElement.TYPE_STRING, 40, false));

        // Additional Response Data, ans25, LLVAR
        putDataElement(new Iso8583DataElement(44, Iso8583DataElement.TYPE_STRING, 25, true));

        // Track 1 Data, ans76, LLVAR
        putDataElement(new Iso8583DataElement(45, Iso8583DataElement.TYPE_STRING, 76, true));

        // Additional Data - ISO, ans999, LLLVAR  ---------------------------------------------------------------------
        putDataElement(new Iso8583DataElement(48, Iso8583DataElement.TYPE_STRING, 999, true));

        // Transaction Currency Code, n3
        putDataElement(new Iso8583DataElement(49, Iso8583DataElement.TYPE_STRING, 3, false));

        // Settlement Currency Code, n3
        putDataElement(new Iso8583DataElement(50, Iso8583DataElement.TYPE_STRING, 3, false));

        // Cardholder Billing Currency Code, n3
        putDataElement(new Iso8583DataElement(51, Iso8583DataElement.TYPE_STRING, 3, false));

        // PIN Data, b64
        putDataElement(new Iso8583DataElement(52, Iso8583DataElement.TYPE_BINARY, 64, false));

        // Security Related Control Information, n16
        putDataElement(new Iso8583DataElement(53, Iso8583DataElement.TYPE_STRING, 16, false));

        // Additional Amounts, an120, LLLVAR
        putDataElement(new Iso8583DataElement(54, Iso8583DataElement.TYPE_STRING, 120, true));

        // EMV Data(ICC), b999, LLLVAR
        putDataElement(new Iso8583DataElement(55, Iso8583DataElement.TYPE_BINARY, 999, true));

        // Reserved (private), ans..999, LLLVAR   ---------------------------------------------------------------------
        putDataElement(new Iso8583DataElement(60, Iso8583DataElement.TYPE_STRING, 999, true));

        // Reserved (private), ans..999, LLLVAR   ---------------------------------------------------------------------
        putDataElement(new Iso8583DataElement(61, Iso8583DataElement.TYPE_STRING, 999, true));

        // Reserved (private), ans..999, LLLVAR   ---------------------------------------------------------------------
        putDataElement(new Iso8583DataElement(62, Iso8583DataElement.TYPE_STRING, 999, true));

        // Reserved (private), ans..999, LLLVAR   ---------------------------------------------------------------------
        putDataElement(new Iso8583DataElement(63, Iso8583DataElement.TYPE_STRING, 999, true));

        // Network Management Information Code, n3
        putDataElement(new Iso8583DataElement(70, Iso8583DataElement.TYPE_NUMBER, 3, false));

        // # Credits, n10
        putDataElement(new Iso8583DataElement(74, Iso8583DataElement.TYPE_NUMBER, 10, false));

        // # Credits Reversal, n10
        putDataElement(new Iso8583DataElement(75, Iso8583DataElement.TYPE_NUMBER, 10, false));

        // # Debits, n10
        putDataElement(new Iso8583DataElement(76, Iso8583DataElement.TYPE_NUMBER, 10, false));

        // # Debits Reversal, n10
        putDataElement(new Iso8583DataElement(77, Iso8583DataElement.TYPE_NUMBER, 10, false));

        // Amount of Credits, n16
        putDataElement(new Iso8583DataElement(86, Iso8583DataElement.TYPE_NUMBER, 16, false));

        // Amount of Credits Reversal, n16
        putDataElement(new Iso8583DataElement(87, Iso8583DataElement.TYPE_NUMBER, 16, false));

        // Amount of Debits, n16
        putDataElement(new Iso8583DataElement(88, Iso8583DataElement.TYPE_NUMBER, 16, false));

        // Amount of Debits Reversal, n16
        putDataElement(new Iso8583DataElement(89, Iso8583DataElement.TYPE_NUMBER, 16, false));

        // Original Data Elements, n42
        putDataElement(new Iso8583DataElement(90, Iso8583DataElement.TYPE_STRING, 42, false));

        // Message Security Code, n16
        putDataElement(new Iso8583DataElement(96, Iso8583DataElement.TYPE_BINARY, 64, false));

        // Amount, Net Settlement, n16
        putDataElement(new Iso8583DataElement(97, Iso8583DataElement.TYPE_NUMBER, 16, false));

        // Receiving Institution Id Code, n11, LLVAR
        putDataElement(new Iso8583DataElement(99, Iso8583DataElement.TYPE_NUMBER, 11, true));

        // Account Identification 1, an11, LLVAR
        putDataElement(new Iso8583DataElement(100, Iso8583DataElement.TYPE_STRING, 11, true));

        // Account Identification 2, an28, LLVAR
        putDataElement(new Iso8583DataElement(102, Iso8583DataElement.TYPE_STRING, 28, true));

        // Transaction Description, ans28, LLVAR
        putDataElement(new Iso8583DataElement(103, Iso8583DataElement.TYPE_STRING, 28, true));

        // Reserved (national), ans100, LLVAR
        putDataElement(new Iso8583DataElement(104, Iso8583DataElement.TYPE_STRING, 100, true));

        // Reserved (national), ans999, LLLVAR
        putDataElement(new Iso8583DataElement(105, Iso8583DataElement.TYPE_STRING, 999, true));

        // Reserved (national), ans999, LLLVAR
        putDataElement(new Iso8583DataElement(113, Iso8583DataElement.TYPE_STRING, 999, true));

        // Reserved (national), ans999, LLLVAR
        putDataElement(new Iso8583DataElement(117, Iso8583DataElement.TYPE_STRING, 999, true));

        // Reserved (national), ans999, LLLVAR
        putDataElement(new Iso8583DataElement(120, Iso8583DataElement.TYPE_STRING, 999, true));

        // Reserved (national), ans999, LLLVAR
        putDataElement(new Iso8583DataElement(121, Iso8583DataElement.TYPE_STRING, 999, true));

        // Reserved (national), ans999, LLLVAR
        putDataElement(new Iso8583DataElement(122, Iso8583DataElement.TYPE_STRING, 999, true));

        // Reserved (national), ans999, LLLVAR
        putDataElement(new Iso8583DataElement(123, Iso8583DataElement.TYPE_STRING, 999, true));

        // Additional Data, ans999, LLLVAR   ---------------------------------------------------------------------
        putDataElement(new Iso8583DataElement(125, Iso8583DataElement.TYPE_STRING, 999, true));

        // Message Authentication Code, b64
        putDataElement(new Iso8583DataElement(128, Iso8583DataElement.TYPE_BINARY, 64, false));
    }

    public Iso8583DataElement getDataElement(int index) {

        // Returns null for bitmap indexes that are not defined here.
        return dataElementMap.get(index);
    }

    protected void putDataElement(Iso8583DataElement iso8583DataElement) {

        // A later element with the same bitmap index replaces the earlier one. Subclasses can use
        // this to override the defaults after calling this constructor.
        dataElementMap.put(iso8583DataElement.bitmapIndex, iso8583DataElement);
    }
}
