import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out and draws text from three glyph tables. Each glyph is two bytes at one index: a code
 * byte whose low 4 bits pick the font and high bits the image bank, and a glyph byte, the glyph's
 * index in that font. All working state sits in fields, so one instance must be used by one thread
 * at a time.
 */
public final class TextLayout
{
	private GameScreen screen;
	private String[] serverHosts = { "wap.studio.example", "www.studio.example", "" };
	
	//текст /s
	byte charCodes[] = new byte[1200]; 	// номер шрифта (младшие 4 бита) и картинки (старшие)
	byte charGlyphs[] = new byte[1200];	// номер буквы в шрифте
	short lineStarts[] = new short[140]; // таблица указателей на начала строк
	//текст /t
	private byte pageCodes[] = new byte[10438];	// структура точно та же
	private byte pageGlyphs[] = new byte[10438];
	private short pageStarts[] = new short[107];
	//текст /d
	private byte extraCodes[] = new byte[14582];	// структура точно та же
	private byte extraGlyphs[] = new byte[14582];
	private short extraStarts[] = new short[93];
	int segmentCount; // last segment
	/**
	 * Rows 0, 1 and 2 are the /s, /t and /d arrays themselves, so writing through codeTables[0]
	 * changes charCodes.
	 */
	private byte codeTables[][] = { charCodes, pageCodes, extraCodes };
	private byte glyphTables[][] = { charGlyphs, pageGlyphs, extraGlyphs };
	private short startTables[][] = { lineStarts, pageStarts, extraStarts };

	/**
	 * The resource name is "/0" + suffix + "0", so table 1 loads "/0/t0".
	 */
	private String resourceSuffixes[] = { "/s", "/t", "/d" };
	byte dataTable[];
	// x-смещения букв в каждом шрифте; ширина буквы - разность соседних
	private byte glyphXs[][] = 
	{ 
		{0, 7, 14, 21, 28, 34, 40, 47, 54, 60, 66, 73, 79, 86, 93, 100, 107, }, 
		{0,8,15,22,30,37,45,55,62,68,74,80,86,94,102,105,108, },
		{0, 6, 10, 16, 22, 28, 34, 40, 46, 52, 58, 63, 69, 71, 74, 76, 79, 81, 87, 93, 96, },
		{0, 6, 10, 16, 22, 28, 34, 40, 46, 52, 58, 64, 71, 78, 85},
		{0, 4, 7, 11, 15, 19, 23, 27, 31, 35, 39, 43, 46, 50, 54, 58, 62, 66, 70, 74, 78, },
		{0, 6, 12, 18, 24, 30, 36, 44, 50, 56, 62, 68, 75, 82, 88, 94, 100, 106, },
		{0, 6, 12, 18, 28, 34, 41, 47, 57, 68, 75, 84, 90, 96, 105, 111, },
		{0, 7, 17, 23, 30, 38, 45, 52, 62, 69, 80, 87, },
		{0, 8, 16, 23, 33, 44, 52, 62, 69, 75, 82, 89, }
	};	
	/**
	 * Glyph height per font, indexed by the code byte's low 4 bits, one per glyphXs row. Glyph
	 * width is the next offset minus its own: font 0, glyph 4 gives 34 - 28 = 6. Offsets must stay
	 * below 128 to fit a byte.
	 */
	private byte glyphHeights[] = { 7, 9, 8, 7, 5, 7, 7, 7, 8 };
	/**
	 * Fonts 0-4 stack their heights in one image (0 + 7 = 7, 7 + 9 = 16, 16 + 8 = 24, 24 + 7 =
	 * 31); fonts 5-8 restart at 0.
	 */
	private byte glyphOffsets[] = { 0, 7, 16, 24, 31, 0, 7, 14, 21 };
	private byte glyphShifts[] = { 0, -1, 0, 0, 1, 0, 2, 0, 0 };
	
	short offsets[];
	
	public TextLayout( GameScreen g ) 
	{ 
		screen = g; 
		dataTable = screen.dataTable;
		offsets = screen.offsets;
	}

	/**
	 * A '|' byte (124) ends an entry and records where the next starts; byte 31 becomes the glyphs
	 * of screen.versionString; other bytes map through dataTable. The data must fit the fixed
	 * arrays. Any exception ends loading silently.
	 */
	final void loadTable(int index) 
	{
		try 
		{
			InputStream stream = getClass().getResourceAsStream
				("/0"+resourceSuffixes[index]+"0");
			if(stream != null) 
			{
				temp2 = 0; startTables[index][0] = 0;
				int j = 0;
				while ( ( val = stream.read() ) != -1 ) 
				{
					if (val == '|') 
					{	//смотрим на разделитель
						// The separator is not stored; continue skips the j++ so the next glyph
						// takes its slot.
						startTables[index][++temp2] = (short)j;//запоминаем на след.элем.	
						continue;
					}
					else if (val == 31) 
					{ 	//управляющий символ подстановки версии
						for (temp1 = 0; temp1 < screen.versionString.length(); 
								temp1++, j++) 
						{
							codeTables[index][j] =
								dataTable[offsets[128] +  (byte)screen.versionString.charAt(temp1)];
							glyphTables[index][j] =
								dataTable[offsets[129] +  (byte)screen.versionString.charAt(temp1)];
						}
						// The inner loop already advanced j per inserted glyph; this cancels the
						// j++ below, so a three-character version moves j by 3.
						--j;
					}
					else 
					{
						codeTables[index][j] = dataTable[offsets[128]+val];
						glyphTables[index][j] = dataTable[offsets[129]+val];
					}
					j++;
				}
				// lineStarts[segmentCount] ends the last /s entry; the space after it is scratch
				// for addLine and addAndMeasure, which also need slot segmentCount + 1.
				if (index == 0) segmentCount = temp2;
			}
			stream.close();
			

		} catch(IOException e) {} catch(Exception e) {}
					
	}

	/**
	 * Queue of up to 16 lines of up to 20 glyphs, filled by addLine and emptied by drawLines.
	 */
	short lineWidths[] = new short[16];	// массивы для построения строки
	private byte lineGlyphs[][] = new byte[16][20];
	private byte lineCodes[][] = new byte[16][20];
	private byte lineLengths[] = new byte[16];
	private short lineXs[] = new short[16];
	private short lineYs[] = new short[16];
	byte lineCount = 0;	// текущая строка (используется в двух циклах)

	/**
	 * With selection >= 0, digits use the glyph set at offsets[130]/[131] + selection, shifted
	 * by the digit: '7' takes the base glyph + 7.
	 */
	final void addLine(int rec, int side, int align, String add, int selection) 
	{
		for (iterator = 0; iterator < add.length(); ++iterator) 
		{
			val = (byte)add.charAt(iterator);
			if (selection >= 0 && val >= (byte)'0' && val <= (byte)'9') 
			{
				codeTables[0][lineStarts[segmentCount] + iterator] =
					dataTable[offsets[130] + selection];
				glyphTables[0][lineStarts[segmentCount] + iterator] =
					(byte)(dataTable[offsets[131] + selection]+((byte)val - (byte)'0'));
			}
			else 
			{
				codeTables[0][lineStarts[segmentCount] + iterator] =
					dataTable[offsets[128] + val];
				glyphTables[0][lineStarts[segmentCount] + iterator] =
					dataTable[offsets[129] + val];
			}
		}
		lineStarts[segmentCount + 1] = (short)(lineStarts[segmentCount] + 
				add.length());
		// делаем набитую переменную линией
		addLine( rec, side, align, segmentCount );
	}
	
	/**
	 * Width is the glyph widths plus one pixel between glyphs: widths 6, 6, 7 give 2 + 19 = 21.
	 * centered 1 moves x left by 10 for that width, 2 by all 21.
	 */
	final void addLine(int x, int y, int centered, int lineIndex)
	{
		currentLine = lineCount;
		lineLengths[currentLine] = (byte) (lineStarts[lineIndex+1]-lineStarts[lineIndex]);	// устанавливаем кол-во букв
		lineWidths[currentLine] = (short)(lineLengths[currentLine]-1);
		lineYs[currentLine] = (short)y; lineXs[currentLine] = (short)x; 
		for (iterator = 0; iterator < lineLengths[currentLine]; ++iterator) 
		{
			lineCodes[currentLine][iterator] = charCodes[lineStarts[lineIndex]+iterator];	// устанавливаем текст обоих типов
			lineGlyphs[currentLine][iterator] = charGlyphs[lineStarts[lineIndex]+iterator];
			lineWidths[currentLine] += glyphXs[lineCodes[currentLine][iterator]&0xF]
			                      	[lineGlyphs[currentLine][iterator]+1]
					                  	- glyphXs[lineCodes[currentLine][iterator]&0xF]
		                  	[lineGlyphs[currentLine][iterator]];	// устанавливаем экр. ширину текста
		}
		lineXs[currentLine] -= lineWidths[currentLine]*centered/2;	// и поправляем координаты
		lineCount++;
	}

	private int addAndMeasure(String str, Graphics g) // текст, рисовать ли
	{
		for (iterator = 0; iterator < str.length(); ++iterator)
		{
			val = (byte)str.charAt(iterator);
			codeTables[0][lineStarts[segmentCount] + iterator] =
				dataTable[offsets[128] + val];
			glyphTables[0][lineStarts[segmentCount] + iterator] =
				dataTable[offsets[129] + val];
		}
		lineStarts[segmentCount + 1] = (short)(lineStarts[segmentCount] + str.length());
		return layoutLine(segmentCount, g);
	}
	
	/**
	 * Returns the width of /s entry lineIndex. With g set it draws from penX on the drawPage row
	 * given by rowIndex, firstLine and originX, so it only draws correctly from inside drawPage.
	 */
	private int layoutLine(int lineIndex, Graphics g) // номер строки, рисовать ли
	{
		int count = (lineStarts[lineIndex+1]-lineStarts[lineIndex]);	// устанавливаем кол-во букв
		int result = count - 1;
		for (iterator = 0; iterator < count; ++iterator) 	// устанавливаем экр. ширину текста
		{
			result += glyphXs[charCodes[lineStarts[lineIndex] + iterator] & 0xF]
			                      	[charGlyphs[lineStarts[lineIndex] + iterator]+1]
					                  	- glyphXs[charCodes[lineStarts[lineIndex] + iterator] & 0xF]
		                  	[charGlyphs[lineStarts[lineIndex] + iterator]];	
			if (g != null) 	// рисовать ли
			{
				temp2 = originX + (rowIndex - firstLine)*11 + glyphShifts[charCodes[lineStarts[lineIndex] + iterator] & 0xF];
				temp1 = glyphXs[charCodes[lineStarts[lineIndex] + iterator] & 0xF][charGlyphs[lineStarts[lineIndex] + iterator]+1]
					- glyphXs[charCodes[lineStarts[lineIndex] + iterator] & 0xF][charGlyphs[lineStarts[lineIndex] + iterator]];
				val = penX;
				if (screen.fastMode && !screen.editor.drawing) {
					val += 15 + screen.editor.offsetX - screen.shakeX;
					temp2 += 10 + screen.editor.offsetY - screen.shakeY;
				}
				else {
					val += 15 + screen.editor.offsetX;
					temp2 += 10 + screen.editor.offsetY;
				}
				// Image is bank 35 plus the code byte's high bits.
				GameScreen2.drawRegionSafe(g, screen.imageBanks[0][35+(charCodes[lineStarts[lineIndex] +iterator] >> 4)],
						glyphXs[charCodes[lineStarts[lineIndex] + iterator] & 0xF][charGlyphs[lineStarts[lineIndex] + iterator]],
						glyphOffsets[charCodes[lineStarts[lineIndex] + iterator] & 0xF],
						temp1, glyphHeights[charCodes[lineStarts[lineIndex] + iterator] & 0xF], val, temp2,
						Graphics.TOP|Graphics.LEFT);
				// The extra pixel matches the count - 1 gaps in the width.
				penX += temp1+1;
			}
		}
		return result;
	}
		
		
	/**
	 * Empties the queue afterwards, so lines must be queued again before each draw.
	 */
	final void drawLines(Graphics g) 
	{
		for (rowIndex = 0; rowIndex < lineCount; ++rowIndex) 
		{
			penX = lineXs[rowIndex];
			for (colIndex = 0; colIndex < lineLengths[rowIndex]; ++colIndex)
			{
				// Code byte '~' (126) names no font, its low bits 14 being past the nine fonts; it
				// only pulls the next glyph 3 pixels left.
				if (lineCodes[rowIndex][colIndex] == (byte)'~') penX -= 3;
				else {
					temp2 = lineYs[rowIndex] + glyphShifts[lineCodes[rowIndex][colIndex] & 0xF];
					val = penX;
					if (screen.fastMode && !screen.editor.drawing) {
						val += 15 + screen.editor.offsetX - screen.shakeX;
						temp2 += 10 + screen.editor.offsetY - screen.shakeY;
					}
					else {
						val += 15 + screen.editor.offsetX;
						temp2 += 10 + screen.editor.offsetY;
					}
					temp1 = glyphXs[lineCodes[rowIndex][colIndex] & 0xF][lineGlyphs[rowIndex][colIndex]+1]
						- glyphXs[lineCodes[rowIndex][colIndex] & 0xF][lineGlyphs[rowIndex][colIndex]];
					GameScreen2.drawRegionSafe(g, screen.imageBanks[0][35+(lineCodes[rowIndex][colIndex] >> 4)],
							glyphXs[lineCodes[rowIndex][colIndex] & 0xF][lineGlyphs[rowIndex][colIndex]],
							glyphOffsets[lineCodes[rowIndex][colIndex] & 0xF],
							temp1, glyphHeights[lineCodes[rowIndex][colIndex] & 0xF], val, temp2,
							Graphics.TOP|Graphics.LEFT);
					penX += temp1+1;
				}
			}
		}
		lineCount = 0;
	}
	
	/**
	 * wrapStarts[n] is the first glyph of row n and the end of row n - 1.
	 */
	private short wrapStarts[] = new short[250];
	private short wrapX[] = new short[250];
	private int wrapSet, linesPerPage, wrapCount, wrapPos, breakPos, originX, rowIndex, colIndex;
	int firstLine, iterator, currentLine;
	boolean atTop, atBottom;
	private int widthSoFar, breakWidth, penX;
	
	/**
	 * Bit 0 of align centres each row; align 3 also centres the block vertically. Paging restarts
	 * at the first row.
	 */
	final void wrapText(int startX, int startY, int maxWidth, int maxHeight, int setIndex, int entryIndex, int align)
	{
		breakPos = 0;
		wrapCount = 0;
		wrapSet = setIndex;
		wrapStarts[0] = startTables[wrapSet][entryIndex];
		widthSoFar = 0;
		for (wrapPos = (startTables[wrapSet][entryIndex])&0xFFFF; wrapPos < ((startTables[wrapSet][entryIndex+1])&0xFFFF); wrapPos++)
		{
			// A break may follow font 1 glyph 10 unless the next glyph index is 90 to 111, or
			// follow any -1 byte; breakWidth excludes this glyph.
			if (( (codeTables[wrapSet][wrapPos] == 1) && 
					(glyphTables[wrapSet][wrapPos] == 10) &&
					((glyphTables[wrapSet][wrapPos+1]<90) || (glyphTables[wrapSet][wrapPos+1]>=112)) ) || (codeTables[wrapSet][wrapPos] == -1)) 
			{
				breakPos = wrapPos+1;	// если можно ломать, ставим переброс
				breakWidth = widthSoFar;
			}
			// Code 32 is an inserted field, measured by building its real text: glyph 28
			// serverHosts[0], 21 /s entry 92, 23 the profile id, others a placeholder.
			if (codeTables[wrapSet][wrapPos] == 32)
			{
				widthSoFar++;
				switch (glyphTables[wrapSet][wrapPos])
				{
				case 28:
					widthSoFar += addAndMeasure(serverHosts[0], null);
					break;
				case 21:
					// вставка строки 92 из таблицы /s
					widthSoFar += layoutLine(92, null);
					break;
				case 23:
					widthSoFar += addAndMeasure(screen.editor.profileId+"", null);
					break;
				default:
					widthSoFar += addAndMeasure("nullissimo", null);
					break;
				}
			}
			else if (codeTables[wrapSet][wrapPos] != (byte)(-1)) 
			{
				widthSoFar++;
				int temp = glyphXs[codeTables[wrapSet][wrapPos] & 0xF][glyphTables[wrapSet][wrapPos]+1]
					- glyphXs[codeTables[wrapSet][wrapPos]&0xF][glyphTables[wrapSet][wrapPos]];
				widthSoFar += temp;
			}
			
			// A row breaks only at a break point past its start, so a row without one may exceed
			// maxWidth. Centred x: maxWidth 100, breakWidth 80 gives startX + 10.
			if (( (widthSoFar > maxWidth) 
				&& (breakPos > (wrapStarts[wrapCount]&0xFFFF))
				) ||
					 (codeTables[wrapSet][wrapPos] == -1))
			{
				wrapCount++;
				wrapStarts[wrapCount] = (short)breakPos;
				wrapX[wrapCount-1] = (short)(startX + (align & 1)*(maxWidth-breakWidth)/2);
				// The loop's ++ resumes at breakPos, remeasuring the glyphs after the break.
				wrapPos = breakPos-1;
				widthSoFar = 0;
			}
			// Checked after the overflow test, so this glyph's width stays in the row.
			if (codeTables[wrapSet][wrapPos] == 1 && (glyphTables[wrapSet][wrapPos]==12 || glyphTables[wrapSet][wrapPos]==13))
			{
				breakPos = wrapPos+1;	// если можно ломать, ставим переброс
				breakWidth = widthSoFar;
			}
		}
		if (widthSoFar > 0)
		{
			wrapCount++;
			wrapX[wrapCount-1] = (short)(startX + (align & 1)*(maxWidth-widthSoFar)/2);
			wrapStarts[wrapCount] = startTables[wrapSet][entryIndex+1];
		}
		// align 3, maxHeight 55, three rows: (55 - 33) / 2 = 11 is added.
		originX = startY + (((align == 3) && (wrapCount*11) < maxHeight) ? ((maxHeight-wrapCount*11)/2) : 0);
		// Rows are 11 pixels, so maxHeight 55 shows 5 per page.
		linesPerPage = maxHeight / 11;
		firstLine = 0;
	}
	
	/**
	 * atTop and atBottom tell callers whether firstLine can move.
	 */
	final void drawPage(Graphics g) 
	{
		try {
		for (rowIndex = firstLine; (rowIndex < firstLine + linesPerPage) && (rowIndex < wrapCount); ++rowIndex) 
		{
			penX = wrapX[rowIndex];
			for (colIndex = (wrapStarts[rowIndex])&0xFFFF; colIndex < ((wrapStarts[rowIndex+1])&0xFFFF); ++colIndex)
			{
				if (codeTables[wrapSet][colIndex] == (byte)(-1)) continue;
				temp2 = originX + (rowIndex - firstLine)*11 + glyphShifts[codeTables[wrapSet][colIndex] & 0xF];
				val = penX;
				if (screen.fastMode && !screen.editor.drawing) {
					val += 15 + screen.editor.offsetX - screen.shakeX;
					temp2 += 10 + screen.editor.offsetY - screen.shakeY;
				}
				else {
					val += 15 + screen.editor.offsetX;
					temp2 += 10 + screen.editor.offsetY;
				}
				if (codeTables[wrapSet][colIndex] == 32)
				{
					switch (glyphTables[wrapSet][colIndex])
					{
					case 28:
						widthSoFar += addAndMeasure(serverHosts[0], g);
						break;
					case 21:
						// вставка строки 92 из таблицы /s
						layoutLine(92, g);
						break;
					case 23:
						widthSoFar += addAndMeasure(screen.editor.profileId+"", g);
						break;
					default:
						addAndMeasure("nullissimo", g);
						break;
					}
					// layoutLine's pixel after each glyph already gives the gap wrapText counts for
					// the field.
					continue;
				}
				temp1 = glyphXs[codeTables[wrapSet][colIndex] & 0xF][glyphTables[wrapSet][colIndex]+1]
					- glyphXs[codeTables[wrapSet][colIndex] & 0xF][glyphTables[wrapSet][colIndex]];
				GameScreen2.drawRegionSafe(g, screen.imageBanks[0][35+(codeTables[wrapSet][colIndex] >> 4)],
						glyphXs[codeTables[wrapSet][colIndex] & 0xF][glyphTables[wrapSet][colIndex]],
						glyphOffsets[codeTables[wrapSet][colIndex] & 0xF],
						temp1, glyphHeights[codeTables[wrapSet][colIndex] & 0xF], val, temp2,
						Graphics.TOP|Graphics.LEFT);
				penX += temp1+1;
			}
		}
		atTop = (firstLine == 0);
		atBottom = ((firstLine+linesPerPage) >= wrapCount);
		} catch (Exception e) {}
	}
	
	private int val, temp2, temp1;
	
}
