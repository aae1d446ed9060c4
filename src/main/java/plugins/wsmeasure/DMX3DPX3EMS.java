package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * This class allows to read DMX3DPX3EMS data and decode them.
 *
 */
public class DMX3DPX3EMS {

    /**
     * This method read and returns position breaker.
     * @param gateway gateway     modbus, for example "TCP/192.168.1.2/502"
     * @param unitid modbus id     1..255, for example 1
     * @return position breaker, 0=off, 1=on, -1= error, null=valid not received
     */
    public static Integer readBreakerState(String gateway, int unitid) {
        // Only a reply of exactly 3 bytes is used, and only its third byte is examined. Any other
        // length gives null.
        byte[] data = user.modbusReadDiscreteInputs(gateway, unitid, 16384, 3);
        if (data.length == 3) {
            // The 0x04 bit takes priority: when it is set, the result is -1 whatever the two low
            // bits hold.
            if ((data[2] & 0x04) != 0) {
                return -1;
            }
            // Only the patterns 01 (off) and 10 (on) are accepted. 00 and 11 give null.
            switch (data[2] & 0x03) {
                case 1:
                    return 0;
                case 2:
                    return 1;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * This method reads and return all VIF fields (currents, voltages,
     * frequency, Ig, Id) as byte array. 
     * @param gateway gateway     modbus, for example "TCP/192.168.1.2/502"
     * @param unitid modbus id     1..255, for example 1
     * @return byte array, length 26, contain: I1, I2, I3, In, V1, V2, V3, U12, U31,
     * U23, F, Ig, Id
     */
    public static byte[] readVIF(String gateway, int unitid) {
        // Each slot holds one block read. The loop below writes the blocks in slot order, and that
        // order, not the register order, sets the byte offsets used by decodeVIF. Slot 1 (In)
        // therefore comes before the V block, and slots 5 and 6 (Ig, Id) come last, after F.
        byte[][] data = new byte[7][];
        ByteBuffer bb = ByteBuffer.allocate(26);
        byte[] data_null = new byte[]{(byte) 0x80, (byte) 0x00};
        int i;

        // An exception from any single read discards every block and returns an empty array. A
        // block of the wrong length only marks its own fields.
        try {
            data[0] = user.modbusReadInputRegisters(gateway, unitid, 20480, 3);
            data[1] = user.modbusReadInputRegisters(gateway, unitid, 20483, 1);
            data[2] = user.modbusReadInputRegisters(gateway, unitid, 20494, 3);
            data[3] = user.modbusReadInputRegisters(gateway, unitid, 20497, 3);
            data[4] = user.modbusReadInputRegisters(gateway, unitid, 20529, 1);
            data[5] = user.modbusReadInputRegisters(gateway, unitid, 20484, 1);
            data[6] = user.modbusReadInputRegisters(gateway, unitid, 20485, 1);

            for (i = 0; i < data.length; i++) {
                switch (i) {
                    case 0: //I1, I2, I3
                    case 2: //V1, V2, V3
                    case 3: //U12, U31, U23
                        // A 3-register block is accepted only as 8 bytes: the leading two bytes
                        // are skipped and the six after them are copied. A block of any other
                        // length becomes three 0x8000 markers, so the output stays at 26 bytes and
                        // the offsets still line up.
                        if (data[i].length == 8) {
                            bb.put(data[i], 2, 6);
                        } else {
                            bb.put(data_null);
                            bb.put(data_null);
                            bb.put(data_null);
                        }
                        break;
                    default:
                        if (data[i].length == 4) {
                            bb.put(data[i], 2, 2);
                        } else {
                            bb.put(data_null);
                        }
                }
            }
            return bb.array();
        } catch (Exception e) {
            // read failed: empty result below
        }
        return new byte[0];
    }
    /**
     * This method takes a byte array and performs decoding
     * @param data the input byte array to decode: contain: I1, I2, I3, In, V1, V2, V3, U12, U31,
     * U23, F, Ig, Id 
     * @return Hashtable, index name: I1, I2, I3, In, V1, V2, V3, U12, U31, U23, F, Ig, Id
     * field value type is Integer
     */
    public static Hashtable<String, Integer> decodeVIF(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<String, Integer>();
        try {
            // A short or empty array, for example the empty result of a failed readVIF, throws on
            // the first access, and the whole table comes back empty.
            putInteger(values, "I1", data, 0);
            putInteger(values, "I2", data, 2);
            putInteger(values, "I3", data, 4);
            putInteger(values, "In", data, 6);
            putInteger(values, "V1", data, 8);
            putInteger(values, "V2", data, 10);
            putInteger(values, "V3", data, 12);
            putInteger(values, "U12", data, 14);
            putInteger(values, "U31", data, 16);
            putInteger(values, "U23", data, 18);
            putInteger(values, "F", data, 20);
            putInteger(values, "Ig", data, 22);
            putInteger(values, "Id", data, 24);
            return values;
        } catch (Exception e) {
            return new Hashtable<String, Integer>();
        }
    }
    /**
     * This method takes a byte array and performs decoding in string format
     * @param data the input byte array to decode: contain: I1, I2, I3, In, V1, V2, V3, U12, U31,
     * U23, F, Ig, Id 
     * @return Hashtable, index name: I1, I2, I3, In, V1, V2, V3, U12, U31, U23, F, Ig, Id
     * field value type is String
     */
    public static Hashtable<String, String> displayVIF(byte[] data) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        try {
            // If decodeVIF returns an empty table, every key below is still put, with the value
            // "".
            Hashtable<String, Integer> val_data = decodeVIF(data);
            values.put("I1", toIntegerString(val_data.get("I1"), 4, 0, false));
            values.put("I2", toIntegerString(val_data.get("I2"), 4, 0, false));
            values.put("I3", toIntegerString(val_data.get("I3"), 4, 0, false));
            values.put("In", toIntegerString(val_data.get("In"), 4, 0, false));
            values.put("V1", toIntegerString(val_data.get("V1"), 4, 0, false));
            values.put("V2", toIntegerString(val_data.get("V2"), 4, 0, false));
            values.put("V3", toIntegerString(val_data.get("V3"), 4, 0, false));
            values.put("U12", toIntegerString(val_data.get("U12"), 4, 0, false));
            values.put("U31", toIntegerString(val_data.get("U31"), 4, 0, false));
            values.put("U23", toIntegerString(val_data.get("U23"), 4, 0, false));
            values.put("F", toIntegerString(val_data.get("F"), 4, 2, false));
            values.put("Ig", toIntegerString(val_data.get("Ig"), 4, 0, true));
            values.put("Id", toIntegerString(val_data.get("Id"), 4, 0, true));
            return values;
        } catch (Exception e) {
            return new Hashtable<String, String>();
        }
    }

    /**
     * This method reads and return the power fields as byte array.
     * @param gateway gateway     modbus, for example "TCP/192.168.1.2/502"
     * @param unitid modbus id     1..255, for example 1
     * @param inverted if true, the signs of P, Q, P1, P2 and P3 are inverted
     * @return byte array, length 20, contain: P, Q, S, PF, P1, P2, P3, Q1, Q2, Q3
     */
    public static byte[] readPower(String gateway, int unitid, boolean inverted) {
        byte[][] data = new byte[3][];
        ByteBuffer bb = ByteBuffer.allocate(20);
        byte[] data_null = new byte[]{(byte) 0x80, (byte) 0x00};
        int i;

        try {
            data[0] = user.modbusReadInputRegisters(gateway, unitid, 20522, 2);
            data[1] = user.modbusReadInputRegisters(gateway, unitid, 20526, 2);
            data[2] = user.modbusReadInputRegisters(gateway, unitid, 20544, 6);

            // Block 0 holds P and Q after its two leading bytes, so with inverted the loop negates
            // offsets 2 and 4 only. Block 1 (S, PF) is never negated.
            if (data[0].length == 6) {
                if (inverted) {
                    for (i = 2; i < 6; i += 2) {
                        // Negates the value as decodeInteger reads it in signed form, then writes
                        // it back in that form, high byte first. 0x0005 becomes 0x8005.
                        int val = -decodeInteger(data[0], i, 2, true).intValue();
                        val = val < 0 ? 0x8000 | -val : val;
                        data[0][i] = (byte) (val >>> 8);
                        data[0][i + 1] = (byte) val;
                    }
                }
                bb.put(data[0], 2, 4);
            } else {
                bb.put(data_null);
                bb.put(data_null);
            }
            if (data[1].length == 6) {
                bb.put(data[1], 2, 4);
            } else {
                bb.put(data_null);
                bb.put(data_null);
            }
            if (data[2].length == 14) {
                if (inverted) {
                    // Offsets 2, 4 and 6 are P1, P2 and P3. The Q1 to Q3 values that follow are
                    // not negated.
                    for (i = 2; i < 8; i += 2) {
                        int val = -decodeInteger(data[2], i, 2, true).intValue();
                        val = val < 0 ? 0x8000 | -val : val;
                        data[2][i] = (byte) (val >>> 8);
                        data[2][i + 1] = (byte) val;
                    }
                }
                bb.put(data[2], 2, 12);
            } else {
                bb.put(data_null);
                bb.put(data_null);
                bb.put(data_null);
                bb.put(data_null);
                bb.put(data_null);
                bb.put(data_null);
            }
            return bb.array();
        } catch (Exception e) {
            // read failed: empty result below
        }
        return new byte[0];
    }
    /**
     * This method takes a byte array and performs decoding
     * @param data the input byte array to decode: contain: P, Q, S, PF, P1, P2, P3, Q1, Q2, Q3
     * @return Hashtable, index name: P, Q, S, PF, P1, P2, P3, Q1, Q2, Q3
     * field value type is Integer
     */
    public static Hashtable<String, Integer> decodePower(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<String, Integer>();
        try {
            putInteger(values, "P", data, 0);
            putInteger(values, "Q", data, 2);
            putInteger(values, "S", data, 4);
            putInteger(values, "PF", data, 6);
            putInteger(values, "P1", data, 8);
            putInteger(values, "P2", data, 10);
            putInteger(values, "P3", data, 12);
            putInteger(values, "Q1", data, 14);
            putInteger(values, "Q2", data, 16);
            putInteger(values, "Q3", data, 18);
            return values;
        } catch (Exception e) {
            return new Hashtable<String, Integer>();
        }
    }
    /**
     * This method takes a byte array and performs decoding in string format
     * @param data the input byte array to decode: contain: P, Q, S, PF, P1, P2, P3, Q1, Q2, Q3
     * @return Hashtable, index name: P, Q, S, PF, P1, P2, P3, Q1, Q2, Q3
     * field value type is String
     */
    public static Hashtable<String, String> displayPower(byte[] data) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        try {
            Hashtable<String, Integer> val_data = decodePower(data);
            values.put("P", toIntegerString(val_data.get("P"), 5, 0, true));
            values.put("Q", toIntegerString(val_data.get("Q"), 5, 0, true));
            values.put("S", toIntegerString(val_data.get("S"), 5, 0, true));
            // PF has two implied decimals, so a raw 95 shows as "0.95".
            values.put("PF", toIntegerString(val_data.get("PF"), 4, 2, true));
            values.put("P1", toIntegerString(val_data.get("P1"), 5, 0, true));
            values.put("P2", toIntegerString(val_data.get("P2"), 5, 0, true));
            values.put("P3", toIntegerString(val_data.get("P3"), 5, 0, true));
            values.put("Q1", toIntegerString(val_data.get("Q1"), 5, 0, true));
            values.put("Q2", toIntegerString(val_data.get("Q2"), 5, 0, true));
            values.put("Q3", toIntegerString(val_data.get("Q3"), 5, 0, true));
            return values;
        } catch (Exception e) {
            return new Hashtable<String, String>();
        }
    }

    /**
     * This method reads and return THD field as byte array.
     * @param gateway gateway     modbus, for example "TCP/192.168.1.2/502"
     * @param unitid modbus id     1..255, for example 1
     * @return byte array, length 20, contain: THDI1, THDI2, THDI3, THDIn, THDV1, THDV2, THDV3, THDU12, THDU31, THDU23
     */
    public static byte[] readTHD(String gateway, int unitid) {
        byte[][] data = new byte[3][];
        ByteBuffer bb = ByteBuffer.allocate(20);
        byte[] data_null = new byte[]{(byte) 0x80, (byte) 0x00};

        try {
            // Three blocks of 3, 4 and 3 registers fill the ten 2-byte fields in order. The middle
            // block holds THDIn and THDV1 to THDV3.
            data[0] = user.modbusReadInputRegisters(gateway, unitid, 20512, 3);
            data[1] = user.modbusReadInputRegisters(gateway, unitid, 20515, 4);
            data[2] = user.modbusReadInputRegisters(gateway, unitid, 20519, 3);

            if (data[0].length == 8) {
                bb.put(data[0], 2, 6);
            } else {
                bb.put(data_null);
                bb.put(data_null);
                bb.put(data_null);
            }
            if (data[1].length == 10) {
                bb.put(data[1], 2, 8);
            } else {
                bb.put(data_null);
                bb.put(data_null);
                bb.put(data_null);
                bb.put(data_null);
            }
            if (data[2].length == 8) {
                bb.put(data[2], 2, 6);
            } else {
                bb.put(data_null);
                bb.put(data_null);
                bb.put(data_null);
            }
            return bb.array();
        } catch (Exception e) {
            // read failed: empty result below
        }
        return new byte[0];
    }

    /**
     * This method takes a byte array and performs decoding
     * @param data the input byte array to decode: contain: THDI1, THDI2, THDI3,
     *             THDIn, THDV1, THDV2, THDV3, THDU12, THDU31, THDU23
     * @return Hashtable, index name: THDI1, THDI2, THDI3, THDIn, THDV1, THDV2,
     * THDV3, THDU12, THDU31, THDU23. field value type is Integer
     */
    public static Hashtable<String, Integer> decodeTHD(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<String, Integer>();
        try {
            putInteger(values, "THDI1", data, 0, 10);
            putInteger(values, "THDI2", data, 2, 10);
            putInteger(values, "THDI3", data, 4, 10);
            putInteger(values, "THDIn", data, 6, 10);
            putInteger(values, "THDV1", data, 8, 10);
            putInteger(values, "THDV2", data, 10, 10);
            putInteger(values, "THDV3", data, 12, 10);
            putInteger(values, "THDU12", data, 14, 10);
            putInteger(values, "THDU31", data, 16, 10);
            putInteger(values, "THDU23", data, 18, 10);
            return values;
        } catch (Exception e) {
            return new Hashtable<String, Integer>();
        }
    }

    /**
     * This method takes a byte array (THD) and performs decoding in string
     * format
     * @param data the input byte array to decode: contain: THDI1, THDI2, THDI3,
     *             THDIn, THDV1, THDV2, THDV3, THDU12, THDU31, THDU23
     * @return Hashtable, index name: THDI1, THDI2, THDI3, THDIn, THDV1, THDV2,
     * THDV3, THDU12, THDU31, THDU23. field value type is String
     */
    public static Hashtable<String, String> displayTHD(byte[] data) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        try {
            Hashtable<String, Integer> val_data = decodeTHD(data);
            values.put("THDI1", toIntegerString(val_data.get("THDI1"), 3, 1, true));
            values.put("THDI2", toIntegerString(val_data.get("THDI2"), 3, 1, true));
            values.put("THDI3", toIntegerString(val_data.get("THDI3"), 3, 1, true));
            values.put("THDIn", toIntegerString(val_data.get("THDIn"), 3, 1, true));
            values.put("THDV1", toIntegerString(val_data.get("THDV1"), 3, 1, true));
            values.put("THDV2", toIntegerString(val_data.get("THDV2"), 3, 1, true));
            values.put("THDV3", toIntegerString(val_data.get("THDV3"), 3, 1, true));
            values.put("THDU12", toIntegerString(val_data.get("THDU12"), 3, 1, true));
            values.put("THDU31", toIntegerString(val_data.get("THDU31"), 3, 1, true));
            values.put("THDU23", toIntegerString(val_data.get("THDU23"), 3, 1, true));
            return values;
        } catch (Exception e) {
            return new Hashtable<String, String>();
        }
    }

    /**
     * This method takes a byte array (THD) and checks the THDU12, THDU31 and
     * THDU23 values against 80.
     *
     * @param data the THD byte array as returned by readTHD
     * @return true if any of these values is 80 or more
     */
    public static boolean chechTHD(byte[] data) {
        try {
            // line voltages only; a missing value (the 0x8000 marker) raises no alarm
            if ((toInteger(data, 14) >= 80 && toInteger(data, 14) != 0x8000)
                    || (toInteger(data, 16) >= 80 && toInteger(data, 16) != 0x8000)
                    || (toInteger(data, 18) >= 80 && toInteger(data, 18) != 0x8000)) {
                return true;
            }
        } catch (Exception e) {
            // invalid data counts as no alarm
        }
        return false;
    }

    /**
     * This method reads and returns a positive energy field.
     * @param gateway gateway     modbus, for example "TCP/192.168.1.2/502"
     * @param unitid modbus id     1..255, for example 1
     * @param inverted if true, the negative energy registers are read instead
     * @return byte array, length 8, contain Ea, Er
     */
    public static byte[] readEnergyPos(String gateway, int unitid, boolean inverted) {
        byte[][] data = new byte[2][];
        ByteBuffer bb = ByteBuffer.allocate(8);
        byte[] data_null = new byte[]{(byte) 0x80, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        try {
            // With inverted, this reads the same registers as readEnergyNeg without inverted, and
            // the reverse is also true.
            data[0] = user.modbusReadInputRegisters(gateway, unitid, inverted ? 20534 : 20532, 2);
            data[1] = user.modbusReadInputRegisters(gateway, unitid, inverted ? 20540 : 20538, 2);

            for (int i = 0; i < data.length; i++) {
                // Each energy value is 4 bytes after the two leading bytes. A block of the wrong
                // length becomes the 4-byte marker, so the output stays at 8 bytes.
                if (data[i].length == 6) {
                    bb.put(data[i], 2, 4);
                } else {
                    bb.put(data_null);
                }
            }
            return bb.array();
        } catch (Exception e) {
            // read failed: empty result below
        }
        return new byte[0];
    }

    /**
     * Decodes Ea and Er as unsigned 32-bit values multiplied by 1000. A field holding the marker
     * is left out of the table.
     */
    public static Hashtable<String, Long> decodeEnergyPos(byte[] data) {
        Hashtable<String, Long> values = new Hashtable<String, Long>();
        try {
            putLong(values, "Ea", data, 0, 1000);
            putLong(values, "Er", data, 4, 1000);
            return values;
        } catch (Exception e) {
            return new Hashtable<String, Long>();
        }
    }

    public static Hashtable<String, String> displayEnergyPos(byte[] data) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        try {
            Hashtable<String, Long> val_data = decodeEnergyPos(data);
            // A key missing from val_data makes Long.toString fail on unboxing, so one missing
            // field empties the whole result, not just that entry.
            values.put("Ea", Long.toString(val_data.get("Ea")));
            values.put("Er", Long.toString(val_data.get("Er")));
            return values;
        } catch (Exception e) {
            return new Hashtable<String, String>();
        }
    }

    /**
     * This method reads and returns a negative energy field.
     * @param gateway gateway     modbus, for example "TCP/192.168.1.2/502"
     * @param unitid modbus id     1..255, for example 1
     * @param inverted if true, the positive energy registers are read instead
     * @return byte array, length 8, contain Ea, Er
     */
    public static byte[] readEnergyNeg(String gateway, int unitid, boolean inverted) {
        byte[][] data = new byte[2][];
        ByteBuffer bb = ByteBuffer.allocate(8);
        byte[] data_null = new byte[]{(byte) 0x80, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        try {
            data[0] = user.modbusReadInputRegisters(gateway, unitid, inverted ? 20532 : 20534, 2);
            data[1] = user.modbusReadInputRegisters(gateway, unitid, inverted ? 20538 : 20540, 2);

            for (int i = 0; i < data.length; i++) {
                if (data[i].length == 6) {
                    bb.put(data[i], 2, 4);
                } else {
                    bb.put(data_null);
                }
            }
            return bb.array();
        } catch (Exception e) {
            // read failed: empty result below
        }
        return new byte[0];
    }

    /**
     * Same layout as decodeEnergyPos, but with the keys "Ea-" and "Er-".
     */
    public static Hashtable<String, Long> decodeEnergyNeg(byte[] data) {
        Hashtable<String, Long> values = new Hashtable<String, Long>();
        try {
            putLong(values, "Ea-", data, 0, 1000);
            putLong(values, "Er-", data, 4, 1000);
            return values;
        } catch (Exception e) {
            return new Hashtable<String, Long>();
        }
    }

    public static Hashtable<String, String> displayEnergyNeg(byte[] data) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        try {
            Hashtable<String, Long> val_data = decodeEnergyNeg(data);
            values.put("Ea-", Long.toString(val_data.get("Ea-")));
            values.put("Er-", Long.toString(val_data.get("Er-")));
            return values;
        } catch (Exception e) {
            return new Hashtable<String, String>();
        }
    }

    /**
     * This method read and returns harmonics current.
     * @param gateway gateway     modbus, for example "TCP/192.168.1.2/502"
     * @param unitid modbus id     1..255, for example 1
     * @return byte array, length 56, contain 7 sets of harmonic currents (from 3
     * to 15), or null if the read fails
     */
    public static byte[] readHarmonicI(String gateway, int unitid) {
        ByteBuffer bb = ByteBuffer.allocate(56);
        // 28 registers are 7 sets of I1, I2, I3 and In. They are accepted only as 58 bytes, the
        // leading two being skipped. Unlike the block reads above, this has no catch, and a wrong
        // length gives null, not markers.
        byte[] data = user.modbusReadInputRegisters(gateway, unitid, 20603, 28);
        if (data.length == 58) {
            bb.put(data, 2, 56);
            return bb.array();
        }
        return null;
    }

    /**
     * This method takes a byte array (Harmonic) and performs decoding
     *
     * @param data the input byte array to decode: contain 7 sets of harmonic
     * currents (from 3 to 15, odd) (I1+I2+I3+In)
     * @return Hashtable, index name: H3I1, H3I2, H3I3, H3In, ... H25I1, H25I2,
     * H25I3, H25In (orders 17 to 25 are 0). field value type is Integer
     */
    public static Hashtable<String, Integer> decodeHarmonicI(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<String, Integer>();
        try {
            for (int i = 0; i < 7; i++) {
                // Set i uses 8 bytes starting at i * 8 and is stored under harmonic order 3 + 2i,
                // so i = 0..6 covers orders 3 to 15.
                putInteger(values, "H" + (3 + 2 * i) + "I1", data, 0 + i * 8, 10);
                putInteger(values, "H" + (3 + 2 * i) + "I2", data, 2 + i * 8, 10);
                putInteger(values, "H" + (3 + 2 * i) + "I3", data, 4 + i * 8, 10);
                putInteger(values, "H" + (3 + 2 * i) + "In", data, 6 + i * 8, 10);
            }
            // Orders 17 to 25 (i = 7..11) are always stored as 0. They are not read from data.
            for (int i = 7; i < 12; i++) {
                values.put("H" + (3 + 2 * i) + "I1", 0);
                values.put("H" + (3 + 2 * i) + "I2", 0);
                values.put("H" + (3 + 2 * i) + "I3", 0);
                values.put("H" + (3 + 2 * i) + "In", 0);
            }
            return values;
        } catch (Exception e) {
            return new Hashtable<String, Integer>();
        }
    }

    /**
     * This method takes a byte array (Harmonic) and performs decoding in string
     * format.
     * @param data the input byte array to decode: contain 7 sets of harmonic
     *             currents (from 3 to 15, odd) (I1+I2+I3+In)
     * @return Hashtable, index name: HI1, HI2, HI3, HIn. field value type is
     * String
     */
    public static Hashtable<String, String> displayHarmonicI(byte[] data) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        StringBuffer sbI1 = new StringBuffer("[");
        StringBuffer sbI2 = new StringBuffer("[");
        StringBuffer sbI3 = new StringBuffer("[");
        StringBuffer sbIn = new StringBuffer("[");

        try {
            Hashtable<String, Integer> val_data = decodeHarmonicI(data);

            // A null array from readHarmonicI makes decodeHarmonicI return an empty table, so
            // every entry here is "0" and each string becomes "[0,0,0,0,0,0,0,0,0,0,0,0]". Every
            // string always has 12 entries: 7 decoded and 5 fixed zeros.
            for (int i = 0; i < 7; i++) {
                if (i > 0) {
                    sbI1.append(',');
                    sbI2.append(',');
                    sbI3.append(',');
                    sbIn.append(',');
                }
                Integer x;
                x = val_data.get("H" + (3 + 2 * i) + "I1");
                // Values were multiplied by 10 in the decode and are shown with one decimal, so a
                // raw 35 appears as "35.0".
                sbI1.append(x == null ? "0" : toIntegerString(x, 3, 1, false));
                x = val_data.get("H" + (3 + 2 * i) + "I2");
                sbI2.append(x == null ? "0" : toIntegerString(x, 3, 1, false));
                x = val_data.get("H" + (3 + 2 * i) + "I3");
                sbI3.append(x == null ? "0" : toIntegerString(x, 3, 1, false));
                x = val_data.get("H" + (3 + 2 * i) + "In");
                sbIn.append(x == null ? "0" : toIntegerString(x, 3, 1, false));
            }
            for (int i = 7; i < 12; i++) {
                sbI1.append(",0");
                sbI2.append(",0");
                sbI3.append(",0");
                sbIn.append(",0");
            }

            sbI1.append(']');
            sbI2.append(']');
            sbI3.append(']');
            sbIn.append(']');
            values.put("HI1", sbI1.toString());
            values.put("HI2", sbI2.toString());
            values.put("HI3", sbI3.toString());
            values.put("HIn", sbIn.toString());
            return values;
        } catch (Exception e) {
            return new Hashtable<String, String>();
        }
    }

    /**
     * This method reads and return harmonics voltage. 
     * @param gateway gateway modbus, for example "TCP/192.168.1.2/502"
     * @param unitid modbus id 1..255, for example 1
     * @return byte array, length 42, contain 7 sets of harmonic voltage (from 3
     * to 15), or null if the read fails
     */
    public static byte[] readHarmonicV(String gateway, int unitid) {
        ByteBuffer bb = ByteBuffer.allocate(42);
        // 21 registers are 7 sets of V1, V2 and V3. They are accepted only as 44 bytes, and each
        // set uses 6 bytes starting at i * 6.
        byte[] data = user.modbusReadInputRegisters(gateway, unitid, 20687, 21);
        if (data.length == 44) {
            bb.put(data, 2, 42);
            return bb.array();
        }
        return null;
    }

    /**
     * This method takes a byte array (Harmonic) and performs decoding
     *
     * @param data the input byte array to decode: contain 7 sets of harmonic
     * voltage (from 3 to 15, odd) (V1+V2+V3)
     * @return Hashtable, index name: H3V1, H3V2, H3V3, ... H25V1, H25V2, H25V3
     * (orders 17 to 25 are 0). field value type is Integer
     */
    public static Hashtable<String, Integer> decodeHarmonicV(byte[] data) {
        Hashtable<String, Integer> values = new Hashtable<String, Integer>();
        try {
            for (int i = 0; i < 7; i++) {
                putInteger(values, "H" + (3 + 2 * i) + "V1", data, 0 + i * 6, 10);
                putInteger(values, "H" + (3 + 2 * i) + "V2", data, 2 + i * 6, 10);
                putInteger(values, "H" + (3 + 2 * i) + "V3", data, 4 + i * 6, 10);
            }
            for (int i = 7; i < 12; i++) {
                values.put("H" + (3 + 2 * i) + "V1", 0);
                values.put("H" + (3 + 2 * i) + "V2", 0);
                values.put("H" + (3 + 2 * i) + "V3", 0);
            }
            return values;
        } catch (Exception e) {
            return new Hashtable<String, Integer>();
        }
    }

    /**
     * This method takes a byte array (Harmonic) and performs decoding in string
     * format.
     * @param data the input byte array to decode: contain 7 sets of harmonic
     * voltage (from 3 to 15, odd) (V1+V2+V3)
     * @return Hashtable, index name: HV1, HV2, HV3. field value type is String
     */
    public static Hashtable<String, String> displayHarmonicV(byte[] data) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        StringBuffer sbV1 = new StringBuffer("[");
        StringBuffer sbV2 = new StringBuffer("[");
        StringBuffer sbV3 = new StringBuffer("[");

        try {
            Hashtable<String, Integer> val_data = decodeHarmonicV(data);

            for (int i = 0; i < 7; i++) {
                if (i > 0) {
                    sbV1.append(',');
                    sbV2.append(',');
                    sbV3.append(',');
                }
                Integer x;
                x = val_data.get("H" + (3 + 2 * i) + "V1");
                sbV1.append(x == null ? "0" : toIntegerString(x, 3, 1, false));
                x = val_data.get("H" + (3 + 2 * i) + "V2");
                sbV2.append(x == null ? "0" : toIntegerString(x, 3, 1, false));
                x = val_data.get("H" + (3 + 2 * i) + "V3");
                sbV3.append(x == null ? "0" : toIntegerString(x, 3, 1, false));
            }
            for (int i = 7; i < 12; i++) {
                sbV1.append(",0");
                sbV2.append(",0");
                sbV3.append(",0");
            }

            sbV1.append(']');
            sbV2.append(']');
            sbV3.append(']');
            values.put("HV1", sbV1.toString());
            values.put("HV2", sbV2.toString());
            values.put("HV3", sbV3.toString());
            return values;
        } catch (Exception e) {
            return new Hashtable<String, String>();
        }
    }

    public static int toInteger(byte[] data, int index) {
        return decodeInteger(data, index, 2, false).intValue();
    }

    /**
     * With signed, the top bit works as a sign flag, so 0x80000005 gives "-5". Without it,
     * 0x80000005 gives "2147483653".
     */
    public static String toLongStringX(byte[] data, int index, boolean signed) {
        long val = decodeInteger(data, index, 4, signed).longValue();
        return Long.toString(val);
    }

    /**
     * Formats a scaled integer with decimal_digits implied decimals. The whole string is cut, not
     * rounded, to int_digits characters before the point plus the digits after it, one more
     * character for a minus sign. For example, 12345 with (4, 2) gives "123.4", 1234 with (4, 0)
     * gives "1234", and 95 with (4, 2) gives "0.95". A missing value (null) gives "".
     */
    private static String toIntegerString(Integer val, int int_digits, int decimal_digits, boolean signedFlag) {
        if (val == null) {
            return "";
        }
        if (signedFlag && val == Integer.MIN_VALUE) {
            return "-";
        }
        // This catches values with more than int_digits + decimal_digits digits. With (4, 0), 9999
        // passes and 10000 gives "###". For 0, log10 is -Infinity and the cast gives
        // Integer.MIN_VALUE, so zero always passes and falls through to the check below.
        if ((int) Math.log10(Math.abs(val)) >= int_digits + decimal_digits) {
            return "###";
        }
        if (val == 0) {
            return "0";
        }
        if (val > 0) {
            String s = Double.toString(val / Math.pow(10.0, decimal_digits));
            if (s.length() > int_digits + 1) {
                // If the cut lands right after the decimal point, the point is dropped too, so no
                // result ends in '.'.
                return (s.charAt(int_digits) == '.') ? s.substring(0, int_digits) : s.substring(0, int_digits + 1);
            }
            return s;
        } else {
            String s = Double.toString(val / Math.pow(10.0, decimal_digits));
            if (s.length() > int_digits + 2) {
                return s.charAt(int_digits + 1) == '.' ? s.substring(0, int_digits + 1) : s.substring(0, int_digits + 2);
            }
            return s;
        }
    }

    public static String toIntegerString(byte[] data, int index, int scale) {
        // The 0x8000 marker gives "". Other values are unsigned 16-bit times scale.
        if (data[index] == (byte) 0x80 && data[index + 1] == 0) {
            return "";
        }
        int val = decodeInteger(data, index, 2, false).intValue();
        return Integer.toString(val * scale);
    }

    /**
     * Decodes length bytes from index as a big-endian number. When signed, the top bit is a sign
     * flag and the rest is the magnitude, not two's complement: 0x8005 gives -5 and 0xFFFB gives
     * -32763. When not signed, 0x8005 gives 32773. Any exception, such as an index past the end,
     * gives null, and callers then fail on intValue() inside their own catch.
     */
    private static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed) {
        try {
            // Index 0 with length 0 uses the caller's array as it is, without a copy. The signed
            // branch then clears the top bit in the caller's array. Every other call works on a
            // copy.
            byte[] val = ((index == 0) && (length == 0)) ? data : Arrays.copyOfRange(data, index, index + length);
            if (signed) {
                if ((val[0] & 0x80) != 0) {
                    val[0] &= 0x7f;
                    return new BigInteger(-1, val);
                } else {
                    return new BigInteger(val);
                }
            }
            return new BigInteger(1, val);
        } catch (Exception e) {
            // invalid input: null result below
        }
        return null;
    }

    private static void putInteger(Hashtable<String, Integer> values, String key, byte[] data, int pos) {
        putInteger(values, key, data, pos, 1);
    }

    /**
     * The 0x80 0x00 marker leaves the key out of the table instead of storing a value. Display
     * methods then get null and show "". Other values are read as unsigned 16-bit and multiplied
     * by scale: 35 with scale 10 gives 350. At most 65535 * scale, so scale 10 cannot overflow an
     * int.
     */
    private static void putInteger(Hashtable<String, Integer> values, String key, byte[] data, int pos, int scale) {
        if (data[pos] != (byte) 0x80 || data[pos + 1] != 0) {
            values.put(key, decodeInteger(data, pos, 2, false).intValue() * scale);
        }
    }

    /**
     * Same rule for 4-byte fields, with 0x80 0x00 0x00 0x00 as the marker. The product is a long,
     * so 12 with scale 1000 gives 12000.
     */
    private static void putLong(Hashtable<String, Long> values, String key, byte[] data, int pos, int scale) {
        if (data[pos] != (byte) 0x80 || data[pos + 1] != 0 || data[pos + 2] != 0 || data[pos + 3] != 0) {
            values.put(key, decodeInteger(data, pos, 4, false).longValue() * scale);
        }
    }

}
