/*
 * Drives a second printer model on top of PrinterBaseImpl. It tracks Kanji underline,
 * double-width, double-height and font choices in fields and resends them as one combined format
 * byte whenever a setter changes them. It also handles stored logo images by id (1..99),
 * converting bitmaps to column-wise bit data. waitForPrinter blocks the calling thread until a
 * status reply arrives through a temporary system-data listener.
 */
package com.norvator.api.tseries.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.norvator.api.tseries.base.BasePosPeripheral;
import com.norvator.api.tseries.exception.BitmapSizeException;
import com.norvator.api.tseries.exception.ParameterException;

import java.nio.ByteBuffer;

public class PrinterSiiImpl extends PrinterBaseImpl
{
	private static final String TAG = 
			"TSeriesAPI - " + PrinterSiiImpl.class.getSimpleName();
	
	/**
	 * Written by the listener callback and read by the polling loop in waitForPrinter, so it must
	 * be volatile.
	 */
	private volatile boolean mBlock;
	
	/**
	 * These four fields are combined by updateKanjiFontFormat. Font 3 is the default and adds no
	 * bit.
	 */
	int mKanjiFontUnderlineSpecify = 0;
	int mKanjiFontDoubleWidthSpecify = 0;
	int mKanjiFontDoubleHeightSpecify = 0;
	int mKanjiFont = 3;
	
	private byte SII_CMD_DefineNVImage[] = {0x1C, 0x71};
	private byte SII_CMD_PrintNVImage[] = {0x1C, 0x70};
	private byte SII_CMD_ExecResReq[] = {0x12, 0x71};
	
	/**
	 * Sets 0x01 for a font other than 3, 0x04 for double width, 0x08 for double height and 0x80
	 * for underline. For example, font 4 with double height gives 0x09.
	 */
	private void updateKanjiFontFormat()
	{
		ByteBuffer cmdBuffer = ByteBuffer.allocate(16);
		cmdBuffer.put(CMD_SetKanjiFormat);
    	byte format = 0;//reset
    	if(mKanjiFont != 3)
    	{
    		format |= 0x01;
    	}
    	
    	if(mKanjiFontDoubleWidthSpecify != 0)
    	{
    		format |= 0x04;
    	}
    	
    	if(mKanjiFontDoubleHeightSpecify != 0)
    	{
    		format |= 0x08;
    	}
    	
    	if(mKanjiFontUnderlineSpecify != 0)
    	{
    		format |= (byte)0x80;
    	}
    	
    	cmdBuffer.put(format);
		write(cmdBuffer);
	}
	
	/**
	 * Only fonts 3 and 4 change mKanjiFont and resend the Kanji format; other fonts leave it
	 * unchanged.
	 */
	@Override 
	public void setPrintFont(int font)
	{
		super.setPrintFont(font);
      	ByteBuffer buff = ByteBuffer.allocate(16);
    	/* Kanji fonts */
    	if(font == 3 || font == 4)
    	{
    		if(font == 3)
    		{
    			mKanjiFont = 3;
    		}
    		else
    		{
    			mKanjiFont = 4;
    		}
    		updateKanjiFontFormat();
    	}
		write(buff);
	}
	
	/**
	 * Sends Kanji spacing with left 0 and right space+2, so 3 becomes 5. The base call runs first
	 * and may throw before anything is sent.
	 */
	@Override
	public void setCharacterRightSpaceAmount(int space) throws ParameterException 
	{
		super.setCharacterRightSpaceAmount(space);
		
		if(mPeripheralComm != null)
		{
			ByteBuffer cmdBuffer = ByteBuffer.allocate(8);
			cmdBuffer.put(CMD_KanjiSpaceSet);
			cmdBuffer.put((byte)0);
			cmdBuffer.put((byte)(space + 2));
			write(cmdBuffer);
		}
	}
	
	/**
	 * In each group only the first set bit counts, so 0x3 gives single underline. Both groups send
	 * the same command and flag, and the Kanji group wins when both are set. The flag reaches the
	 * format byte only at the next updateKanjiFontFormat call.
	 */
	@Override
	public void setPrinterFormat(int format)
	{
		super.setPrinterFormat(format);
		
		ByteBuffer cmdBuffer = ByteBuffer.allocate(16);
		/* character underline: single, double, disabled */
		if((format & 0x1) > 0)
		{
			cmdBuffer.put(CMD_SetKanjiUnderLine);
			cmdBuffer.put((byte)1);
			mKanjiFontUnderlineSpecify = 1;
		}
		else if((format & 0x2) > 0)
		{
			cmdBuffer.put(CMD_SetKanjiUnderLine);
			cmdBuffer.put((byte)2);
			mKanjiFontUnderlineSpecify = 1;
		}
		else if((format & 0x4) > 0)
		{
			cmdBuffer.put(CMD_SetKanjiUnderLine);
			cmdBuffer.put((byte)0);
			mKanjiFontUnderlineSpecify = 0;
		}
		
		/* Kanji character underline: single, double, disabled */
		if((format & 0x1000) > 0)
		{
			cmdBuffer.put(CMD_SetKanjiUnderLine);
			cmdBuffer.put((byte)1);
			mKanjiFontUnderlineSpecify = 1;
		}
		else if((format & 0x2000) > 0)
		{
			cmdBuffer.put(CMD_SetKanjiUnderLine);
			cmdBuffer.put((byte)2);
			mKanjiFontUnderlineSpecify = 1;
		}
		else if((format & 0x4000) > 0)
		{
			cmdBuffer.put(CMD_SetKanjiUnderLine);
			cmdBuffer.put((byte)0);
			mKanjiFontUnderlineSpecify = 0;
		}
		
		write(cmdBuffer);
	}
	
	/**
	 * Height 1 sets double height and width 16 sets double width; any other value clears them
	 * before the format is resent.
	 */
	@Override
	public void setPrintCharacterScale(int height, int width)
	{
		super.setPrintCharacterScale(height, width);
		
		if(height == 1)
		{
			mKanjiFontDoubleHeightSpecify = 1;
		}
		else
		{
			mKanjiFontDoubleHeightSpecify = 0;
		}
		
		if(width == 16)
		{
			mKanjiFontDoubleWidthSpecify = 1;
		}
		else
		{
			mKanjiFontDoubleWidthSpecify = 0;
		}
		
		updateKanjiFontFormat();
	}
	
	@Override
	public void registerLogo(int id, Bitmap bmp) throws ParameterException, BitmapSizeException
	{
		// The image must have at most 260096 pixels, counted as width times height.
		if (id < 1 || id > 99 || bmp == null)
		{
			throw new ParameterException("1 <= id <= 99 or bmp != NULL");
		}
		else if (bmp.getWidth() * bmp.getHeight() > 260096)
		{
			throw new BitmapSizeException("Bitmap size > 260096 bytes");
		}

		if(mPeripheralComm != null)
		{
			// The header is 7 bytes: two command bytes, the id, width/8 and height/8, each size as
			// low byte then high byte.
			ByteBuffer cmdBuffer = ByteBuffer.allocate((bmp.getWidth() * bmp.getHeight()) + 7);
			cmdBuffer.put(SII_CMD_DefineNVImage);
			cmdBuffer.put((byte) id);
			// Rows past the last full group of 8 are not sent; for example, a height of 20 sends 2
			// bytes per column.
			int totalBytes = bmp.getHeight() / 8;
			cmdBuffer.put((byte) (bmp.getWidth() / 8 % 256));
			cmdBuffer.put((byte) (bmp.getWidth() / 8 / 256));
			cmdBuffer.put((byte) (bmp.getHeight() / 8 % 256));
			cmdBuffer.put((byte) (bmp.getHeight() / 8 / 256));
			byte[] tmp = new byte[1];

			/* column by column, 8 vertical pixels per byte, dark pixel sets the bit */
			for (int k = 0; k < bmp.getWidth(); k++)
			{
				for (int n = 0; n < totalBytes; n++)
				{
					for (int m = 0; m < 8; m++)
					{
						int color = bmp.getPixel(k, n * 8 + m);
						int r = Color.red(color);
						// A pixel counts as dark when its red channel is 0. The top row of each
						// group goes in the high bit, so rows 0 and 7 dark gives 0x81. The masks
						// are distinct, so adding them works like OR.
						if (r == 0)
						{
							final int mask = 1 << (8 - 1 - m);
							tmp[0] = (byte) (tmp[0] + mask);
						}
					}
					cmdBuffer.put(tmp[0]);
					// Clears the accumulator before the next 8-row group.
					tmp[0] = 0;
				}
			}
			write(cmdBuffer);
		}
	}
	
	@Override
	public void printLogo(int id) throws ParameterException
	{
		if (!(id >= 1 && id <= 99))
		{
			throw new ParameterException("1 <= id <= 99");
		}

		if(mPeripheralComm != null)
		{
			ByteBuffer cmdBuffer = ByteBuffer.allocate(4);
			cmdBuffer.put(SII_CMD_PrintNVImage);
			cmdBuffer.put((byte) id);
			// The id is followed by a zero parameter byte.
			cmdBuffer.put((byte) 0);
			write(cmdBuffer);
		}
	}
	
	@Override
	public void unregisterLogo(int id) throws ParameterException 
	{
		if (id < 1 || id > 99)
		{
			throw new ParameterException("1 <= id <= 99");
		}

		if(mPeripheralComm != null)
		{
			ByteBuffer cmdBuffer = ByteBuffer.allocate(7);
			// Redefines the id with zero width and height bytes, using the inherited
			// CMD_DefineNVImage.
			cmdBuffer.put(CMD_DefineNVImage);
			cmdBuffer.put((byte) id);
			cmdBuffer.put((byte) 0);
			cmdBuffer.put((byte) 0);
			cmdBuffer.put((byte) 0);
			cmdBuffer.put((byte) 0);
			write(cmdBuffer);
		}
	}

	/**
	 * The listener is installed before the status request is written so the reply cannot arrive
	 * unseen. Polls every 500 ms until a reply whose first byte is 0x85 clears mBlock, then
	 * removes the listener. An exception during the sleep ends the wait early.
	 */
	@Override
	public void waitForPrinter()
	{
		if(mPeripheralComm != null)
		{
			mBlock = true;
			mPeripheralComm.setOnSysDataReceivedListener(new BasePosPeripheral.OnSysDataReceivedListener() 
			{
				@Override
				public boolean onSysDataReceived(int type, byte[] data, int dataSize) 
				{
					if((data[0] & 0xFF) == 0x85)
					{
						mBlock = false;
					}
					return false;
				}
			});
			ByteBuffer cmdBuffer = ByteBuffer.allocate(3);
			cmdBuffer.put(SII_CMD_ExecResReq);
			cmdBuffer.put((byte)0x05);
			write(cmdBuffer);
			
			try 
			{
				while(mBlock) 
				{
					Thread.sleep(500);	
				}
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			
			mPeripheralComm.setOnSysDataReceivedListener(null);
		}
	}
	
	@Override
	public void clearAllLogo()
	{
		
	}

	@Override
	public int getNVSpace() 
	{
		// Always returns -1.
		return -1;
	}
}
