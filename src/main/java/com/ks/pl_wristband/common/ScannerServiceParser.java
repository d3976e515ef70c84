/*
 * Walks the length-type-value fields of a raw BLE scan record and compares every 16-bit or 128-bit
 * service UUID listed there with the wanted one. 16-bit values are first expanded onto the
 * Bluetooth base UUID. readLong assembles the little-endian halves of a 128-bit UUID.
 */
package com.ks.pl_wristband.common;

import java.util.UUID;

/**
 * Reads the service UUIDs that a BLE advertisement lists.
 */
public class ScannerServiceParser {

	/**
	 * Advertising data type codes for the 16-bit and 128-bit service UUID lists.
	 */
	private static final int SERVICES_MORE_AVAILABLE_16_BIT = 0x02;
	private static final int SERVICES_COMPLETE_LIST_16_BIT = 0x03;
	private static final int SERVICES_MORE_AVAILABLE_128_BIT = 0x06;
	private static final int SERVICES_COMPLETE_LIST_128_BIT = 0x07;

	/**
	 * Low half of the Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB; a 16-bit UUID xxxx
	 * stands for 0000xxxx-0000-1000-8000-00805F9B34FB.
	 */
	private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

	/**
	 * True when a service UUID field of the scan record lists service. Fields are length-prefixed,
	 * the length counting the type byte and the data, and UUIDs are little-endian. Example: 03 03
	 * 60 0A lists 0x0A60, that is 00000a60-0000-1000-8000-00805f9b34fb. A zero length or a field
	 * running past the record ends the search.
	 */
	public static boolean decodeDeviceAdvData(byte[] scanRecord, UUID service) {
		int index = 0;
		while (index < scanRecord.length) {
			int fieldLength = scanRecord[index] & 0xFF;
			// The field's last byte sits at index + fieldLength, so that position must be inside
			// the record.
			if (fieldLength == 0 || index + fieldLength >= scanRecord.length) {
				break;
			}
			int fieldName = scanRecord[index + 1] & 0xFF;
			int start = index + 2;
			int end = index + 1 + fieldLength;
			if (fieldName == SERVICES_MORE_AVAILABLE_16_BIT || fieldName == SERVICES_COMPLETE_LIST_16_BIT) {
				// A trailing odd byte is skipped by the i + 2 <= end test.
				for (int i = start; i + 2 <= end; i += 2) {
					long uuid16 = (scanRecord[i] & 0xFF) | ((scanRecord[i + 1] & 0xFF) << 8);
					// For 0x0A60 the high half is 0x00000A6000001000: the value shifted into bits
					// 32 to 47, plus the fixed 0x1000.
					if (service.equals(new UUID((uuid16 << 32) | 0x1000L, BASE_UUID_LSB))) {
						return true;
					}
				}
			} else if (fieldName == SERVICES_MORE_AVAILABLE_128_BIT || fieldName == SERVICES_COMPLETE_LIST_128_BIT) {
				for (int i = start; i + 16 <= end; i += 16) {
					// The lower eight bytes come first in the record, so they form the low half.
					if (service.equals(new UUID(readLong(scanRecord, i + 8), readLong(scanRecord, i)))) {
						return true;
					}
				}
			}
			// Skips the length byte plus the bytes it counts, landing on the next field's length.
			index += fieldLength + 1;
		}
		return false;
	}

	/**
	 * Eight little-endian bytes from offset as a long.
	 */
	private static long readLong(byte[] data, int offset) {
		long value = 0;
		for (int i = 7; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}
}
