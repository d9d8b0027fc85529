/*
 * Decodes an order for the driver from tagged binary records into public fields that the getters
 * return. Each decode call takes one record, reads its tag from the short at offset 0 and stores
 * the value through PacketCodec or a parse helper, so a full order is built by calling decode once
 * per record. A repeated tag overwrites a plain field, while segment records append to the list.
 * Tags outside the known set are offered to a Tariff extension created on first use. Segment flags
 * can only enable entries that an earlier segments record already added.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.util.NumberUtils;

public class DriverOrder
{
	/**
	 * Set together with extension when the first unknown tag is accepted, and never cleared
	 * afterwards.
	 */
	public boolean hasExtension;
	public Tariff extension;
	/**
	 * Each record's tag, read as a short from offset 0, is matched against these values in decode.
	 */
	protected final byte tagOrderId = (byte)0x03;
	protected final byte tagCreatedAt = (byte)0x04;
	protected final byte tagWaitTariff = (byte)0x05;
	protected final byte tagDistance = (byte)0x06;
	protected final byte tagSegments = (byte)0x07;
	protected final byte tagSummary = (byte)0x08;
	protected final byte tagComment = (byte)0x09;
	protected final byte tagStatus = (byte)0x0A;
	protected final byte tagIdleTariff = (byte)0x0B;
	protected final byte tagPassengerCount = (byte)0x0C;
	protected final byte tagStopCount = (byte)0x0D;
	protected final byte tagPrice = (byte)0x0E;
	protected final byte tagCashOnly = (byte)0x0F;
	protected final byte tagPrepaid = (byte)0x10;
	protected final byte tagUrgent = (byte)0x11;
	protected final byte tagRating = (byte)0x12;
	protected final byte tagFixedPrice = (byte)0x13;
	protected final byte tagDiscountName = (byte)0x14;
	protected final byte tagDiscountType = (byte)0x15;
	protected final byte tagDiscountValue = (byte)0x16;
	protected final byte tagDiscountFlag = (byte)0x17;
	protected final byte tagDiscountId = (byte)0x18;
	protected final byte tagSharedRide = (byte)0x1A;
	protected final byte tagTariffType = (byte)0x1B;
	protected final byte tagZoneName = (byte)0x1C;
	protected final byte tagWaitMinutes = (byte)0x1D;
	protected final byte tagPaymentType = (byte)0x1F;
	protected final byte tagPaymentAmount = (byte)0x20;
	protected final byte tagPaymentText = (byte)0x21;
	protected final byte tagSegmentFlags = (byte)0x22;
	public String orderId;
	public long createdAt;
	/**
	 * Built by parseTariff from a wait-tariff record; it stays null until one arrives, and
	 * getFreeWaitMinutes checks for that.
	 */
	public FareCalculator waitTariff;
	public double distance;
	/**
	 * Created on the first segments record and appended to by each later one; null when none
	 * arrived.
	 */
	public Vector segments;
	public double summaryValue;
	public String summaryText;
	public String comment;
	public byte status;
	public boolean cashOnly;
	public double price;
	public FareCalculator idleTariff;
	public int passengerCount;
	public int stopCount;
	/**
	 * Set only by parseSummary, so it tells a received summary apart from default values.
	 */
	public boolean hasSummary;
	public byte summaryType;
	public boolean prepaid;
	public boolean urgent;
	public double rating;
	public boolean fixedPrice;
	public boolean hasDiscount;
	public String discountName;
	public byte discountType;
	public double discountValue;
	public boolean discountFlag;
	public int discountId;
	/**
	 * Set by any one of the three payment tags, so it does not mean all payment fields are filled.
	 */
	public boolean hasPayment;
	public byte paymentType;
	public double paymentAmount;
	public String paymentText;
	public String codeText;

	public final int getDiscountId()
	{
		return discountId;
	}

	public String nameText;
	public String descText;
	public int countValue;
	/**
	 * Declared as int because 0xE0 to 0xE3 exceed the signed byte range the other tags fit in.
	 */
	protected final int tagCodeText = 0xE0;
	protected final int tagNameText = 0xE1;
	protected final int tagDescText = 0xE2;
	protected final int tagCountValue = 0xE3;
	public String zoneName;
	public int tariffType;
	/**
	 * Set only by a wait-minutes record, so a received 0 can be told apart from no value.
	 */
	public boolean hasWait;
	public int waitMinutes;

	public boolean isSummaryPresent()
	{
		return hasSummary;
	}

	public boolean sharedRide;

	/**
	 * Returns false only for an unknown tag that the extension also refuses; every known tag
	 * reports true, even if its helper stored nothing.
	 */
	public boolean decode(byte[] data)
	{
		boolean success = true;
		// The helpers below start reading at offset 4, so bytes 0 to 3 are the header with the tag
		// in its first two.
		int tag = ru.calbeto.taxi.driver.util.BinaryReader.readShort(data, 0);

		switch (tag)
		{
			case tagOrderId:
				orderId = PacketCodec.readString(data);
				break;
			case tagCreatedAt:
				createdAt = PacketCodec.readLong(data);
				break;
			case tagWaitTariff:
				waitTariff = parseTariff(data);
				break;
			case tagDistance:
				distance = PacketCodec.readDouble(data);
				break;
			case tagSegments:
				parseSegments(data);
				break;
			case tagSummary:
				parseSummary(data);
				break;
			case tagComment:
				comment = PacketCodec.readString(data);
				break;
			case tagStatus:
				status = PacketCodec.readByte(data);
				break;
			case tagIdleTariff:
				idleTariff = parseTariff(data);
				break;
			case tagPassengerCount:
				passengerCount = PacketCodec.readInt(data);
				break;
			case tagStopCount:
				stopCount = PacketCodec.readInt(data);
				break;
			case tagPrice:
				price = PacketCodec.readDouble(data);
				break;
			case tagCashOnly:
				// Only a byte of exactly 1 counts as true; any other value, including 2 or -1,
				// gives false. The same holds for prepaid and urgent.
				cashOnly = PacketCodec.readByte(data) == 1;
				break;
			case tagPrepaid:
				prepaid = PacketCodec.readByte(data) == 1;
				break;
			case tagUrgent:
				urgent = PacketCodec.readByte(data) == 1;
				break;
			case tagRating:
				rating = PacketCodec.readDouble(data);
				break;
			case tagFixedPrice:
				fixedPrice = PacketCodec.readBoolean(data);
				break;
			case tagDiscountName:
				discountName = PacketCodec.readString(data);
				// Any of the five discount tags sets hasDiscount, so the flag does not mean every
				// discount field was received.
				hasDiscount = true;
				break;
			case tagDiscountType:
				discountType = PacketCodec.readByte(data);
				hasDiscount = true;
				break;
			case tagDiscountValue:
				discountValue = PacketCodec.readDouble(data);
				hasDiscount = true;
				break;
			case tagDiscountFlag:
				discountFlag = PacketCodec.readBoolean(data);
				hasDiscount = true;
				break;
			case tagDiscountId:
				discountId = PacketCodec.readInt(data);
				hasDiscount = true;
				break;
			case tagSharedRide:
				sharedRide = PacketCodec.readBoolean(data);
				break;
			case tagTariffType:
				tariffType = PacketCodec.readByte(data);
				break;
			case tagZoneName:
				zoneName = PacketCodec.readString(data);
				break;
			case tagWaitMinutes:
				waitMinutes = PacketCodec.readInt(data);
				hasWait = true;
				break;
			case tagPaymentType:
				paymentType = PacketCodec.readByte(data);
				// As with the discount, any one payment tag sets hasPayment.
				hasPayment = true;
				break;
			case tagPaymentAmount:
				paymentAmount = PacketCodec.readDouble(data);
				hasPayment = true;
				break;
			case tagPaymentText:
				paymentText = PacketCodec.readString(data);
				hasPayment = true;
				break;
			case tagSegmentFlags:
				parseSegmentFlags(data);
				break;
			case tagCodeText:
				codeText = PacketCodec.readString(data);
				break;
			case tagNameText:
				nameText = PacketCodec.readString(data);
				break;
			case tagDescText:
				descText = PacketCodec.readString(data);
				break;
			case tagCountValue:
				countValue = PacketCodec.readInt(data);
				break;
			default:
			{
				// Unknown tags belong to the tariff extension, if it accepts them
				Tariff ext = new Tariff();

				// Once an extension is kept, later unknown tags go to that same instance; if it
				// refuses one, decode returns false.
				if ((extension == null) && ext.parseField(data))
				{
					extension = ext;
					hasExtension = true;
				}
				else if ((extension != null) && extension.parseField(data))
				{
				}
				else
				{
					success = false;
					break;
				}
			}
		}

		return success;
	}

	public final Tariff getExtension()
	{
		return extension;
	}

	void parseSegments(byte data[])
	{
		int tag = ru.calbeto.taxi.driver.util.BinaryReader.readShort(data, 0);
		// Segment entries begin right after the 4-byte header.
		int off = 4;

		// Each entry: an 8-byte double followed by a length-prefixed string
		if (tag == tagSegments)
			while ((off + 8 + 2) <= data.length)
			{
				double km = Double.longBitsToDouble(ru.calbeto.taxi.driver.util.BinaryReader.readLong(data, off, true));

				off += 8;

				String seg = PacketCodec.readStringAt(data, off);

				if (segments == null)
					segments = new Vector();

				// The last argument is false; parseSegmentFlags may later set enabled to true on
				// this item.
				FixedTariffItem item = new FixedTariffItem((byte)-1, seg, km, false);

				segments.addElement(item);
				// Skips the string by its 2-byte length plus that many bytes, e.g. off 12 with
				// length 5 moves to 19 for the next entry.
				off = off + 2 + ru.calbeto.taxi.driver.util.BinaryReader.readShort(data, off);
			}
	}

	public final String getOrderId()
	{
		return orderId;
	}

	void parseSegmentFlags(byte data[])
	{
		int tag = ru.calbeto.taxi.driver.util.BinaryReader.readShort(data, 0);
		int off = 4;

		// Each entry: a 2-byte segment index followed by a 1-byte flag
		if (tag == tagSegmentFlags)
			while ((off + 2 + 1) <= data.length)
			{
				int idx = ru.calbeto.taxi.driver.util.BinaryReader.readShort(data, off);
				boolean on = ru.calbeto.taxi.driver.util.BinaryReader.readByte(data, off + 2) == 1;

				off += 3;

				// Flags can only set enabled to true, never clear it, and an index outside the
				// current list is ignored, as is any index before segments exist, so this record
				// must follow the segments it points to.
				if (on && (segments != null) && (idx >= 0) && (idx < segments.size()))
					((TariffItem)segments.elementAt(idx)).enabled = true;
			}
	}

	public final long getCreatedAt()
	{
		return createdAt;
	}

	void parseSummary(byte data[])
	{
		int tag = ru.calbeto.taxi.driver.util.BinaryReader.readShort(data, 0);

		// Layout: type byte at 4, 8-byte value at 5, string from 13; hasSummary is set as soon as
		// the tag matches.
		if (tag == tagSummary)
		{
			hasSummary = true;
			summaryType = ru.calbeto.taxi.driver.util.BinaryReader.readByte(data, 4);
			summaryValue = Double.longBitsToDouble(ru.calbeto.taxi.driver.util.BinaryReader.readLong(data, 5, true));
			summaryText = PacketCodec.readStringAt(data, 13);
		}
	}

	public final double getDistance()
	{
		return distance;
	}

	/**
	 * Shared by wait and idle tariffs. Layout after the 4-byte header: short at 4, doubles at 6 and
	 * 14, short at 22, byte at 24, double at 25, byte at 33, double at 34, so a record needs at
	 * least 42 bytes. Returns null for any other tag.
	 */
	FareCalculator parseTariff(byte data[])
	{
		int tag = ru.calbeto.taxi.driver.util.BinaryReader.readShort(data, 0);
		FareCalculator fr = null;

		// Wait and idle records share one layout, so either tag is accepted here and decode picks
		// the field to fill.
		if ((tag == tagWaitTariff) || (tag == tagIdleTariff))
		{
			int threshold = ru.calbeto.taxi.driver.util.BinaryReader.readShort(data, 4);
			double basePrice = Double.longBitsToDouble(ru.calbeto.taxi.driver.util.BinaryReader.readLong(data, 6, true));
			double stepPrice = Double.longBitsToDouble(ru.calbeto.taxi.driver.util.BinaryReader.readLong(data, 14, true));
			int stepLength = ru.calbeto.taxi.driver.util.BinaryReader.readShort(data, 22);
			byte roundMode = ru.calbeto.taxi.driver.util.BinaryReader.readByte(data, 24);
			double roundStep = Double.longBitsToDouble(ru.calbeto.taxi.driver.util.BinaryReader.readLong(data, 25, true));
			byte maxMode = ru.calbeto.taxi.driver.util.BinaryReader.readByte(data, 33);
			double maxPrice = Double.longBitsToDouble(ru.calbeto.taxi.driver.util.BinaryReader.readLong(data, 34, true));

			fr = new FareCalculator(threshold, basePrice, stepPrice, stepLength, roundMode, roundStep, maxMode, maxPrice);
		}

		return fr;
	}

	public final double getPrice()
	{
		return price;
	}

	public final Vector getSegments()
	{
		return segments;
	}

	public final byte getSummaryType()
	{
		return summaryType;
	}

	public final double getSummaryValue()
	{
		return summaryValue;
	}

	public final String getSummaryText()
	{
		return summaryText;
	}

	public final String getComment()
	{
		return comment;
	}

	public final byte getStatus()
	{
		return status;
	}

	public final FareCalculator getWaitTariff()
	{
		return waitTariff;
	}

	public final FareCalculator getIdleTariff()
	{
		return idleTariff;
	}

	public final int getPassengerCount()
	{
		return passengerCount;
	}

	public final int getStopCount()
	{
		return stopCount;
	}

	/**
	 * Threshold of the wait tariff, but only when its base price is zero. Returns 0 when there is
	 * no wait tariff or when it has a price.
	 */
	public final int getFreeWaitMinutes()
	{
		int freeMinutes = 0;

		// Example: threshold 5 with base price 0 gives 5 free minutes; the same threshold with
		// base price 10 gives 0.
		if ((waitTariff != null) && NumberUtils.isZero(waitTariff.getBasePrice()))
			freeMinutes = waitTariff.getThreshold();

		return freeMinutes;
	}

	public final boolean isCashOnly()
	{
		return cashOnly;
	}

	public final boolean isPrepaid()
	{
		return prepaid;
	}

	public final boolean isUrgent()
	{
		return urgent;
	}

	public final double getRating()
	{
		return rating;
	}

	public final boolean isFixedPrice()
	{
		return fixedPrice;
	}

	public final boolean hasDiscount()
	{
		return hasDiscount;
	}

	public final String getDiscountName()
	{
		return discountName;
	}

	public final byte getDiscountType()
	{
		return discountType;
	}

	public final double getDiscountValue()
	{
		return discountValue;
	}

	/*
	 * Order terms that TaxometerManager.onOrderUpdate reads but no record decoded above is known
	 * to carry: they keep their defaults (no rebate, no notes, no fixed or minimum manual price,
	 * no idle minutes, order time not used, manual price not allowed).
	 */
	public boolean hasOrderTimeFlag;
	public boolean countFromOrderTime;
	public boolean hasRebate;
	public byte rebateType;
	public double rebateValue;
	public String rebateName;
	public String onWayNote;
	public String rideNote;
	public String waitNote;
	public double fixedPriceValue;
	public double minManualPrice;
	public boolean manualPriceAllowed;
	public int idleMinutes;

	public final boolean isCountFromOrderTime()
	{
		return countFromOrderTime;
	}

	public final double getFixedPrice()
	{
		return fixedPriceValue;
	}

	public final double getMinManualPrice()
	{
		return minManualPrice;
	}

	public final boolean isManualPriceAllowed()
	{
		return manualPriceAllowed;
	}

	public final int getIdleMinutes()
	{
		return idleMinutes;
	}
}
