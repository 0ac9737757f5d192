/*
 * Loads a bitmap font from a stream, then measures and draws strings with it, reading the atlas
 * image, glyph height and per-glyph metrics in that fixed order. measureWidth sums advance widths.
 * drawText draws each character by clipping the graphics to one glyph cell and shifting the whole
 * atlas so that glyph lands at the pen position, then restores the caller's clip. Both methods
 * find metrics through charIndex. Separately, loadLanguage fills the static UI strings for
 * language 0 or 1 and records the chosen id.
 */
package com.lorvitor;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	/**
	 * One image holding every glyph; drawText shows a single glyph by clipping to its cell.
	 */
	private Image fontImage;
	/**
	 * Cell height for every glyph, used as the clip height when drawing.
	 */
	public int glyphHeight;
	// Three entries per glyph: x offset, y offset and advance width
	private int[] glyphMetrics = new int[256 * 3];
	
	public static String textCancel;
	public static String textEdit;
	public static String textEnter;
	public static String textRegister;
	public static String textSettings;
	public static String textHelp;
	public static String textExit;
	public static String textSound;
	public static String textGameSize;
	public static String textMenuSize;
	public static String textLinesInChat;
	public static String textLanguage;
	public static String textClearMemory;
	public static String textOn;
	public static String textOff;
	public static String textWelcome;
	public static String textLogin;
	public static String textPassword;
	public static String textShipName;
	public static String textInfo;
	public static String textRules;
	public static String textRulesBody;
	public static String textWait;
	public static String textConnecting;
	public static String[] chatPhrases;
	public static String textCustom;
	
	/**
	 * Set by loadLanguage even for ids that match neither branch.
	 */
	static int currentLanguage;
		
	BitmapFont(final InputStream file)
	{
		// The stream must hold, in this order, the image byte count, the image bytes, the glyph
		// height and then 768 metric ints.
		final int imageSize = DataIO.readInt(file);
		fontImage = Image.createImage(DataIO.readBytes(file, imageSize), 0, imageSize);
		glyphHeight = DataIO.readInt(file);
				
		// Reads exactly 256 * 3 = 768 ints, three per glyph slot.
		for (int i = 0; i < glyphMetrics.length; i++)
		{
			glyphMetrics[i] = DataIO.readInt(file);
		}
	}
	
	public final int measureWidth(final String string)
	{
		final char[] chars = string.toCharArray();
		int width = 0;
		
		for (int i = 0; i < chars.length; i++)
		{
			// Adding 2 selects the advance-width entry, so 'A' (65) reads glyphMetrics[65 * 3 + 2]
			// = glyphMetrics[197].
			final int charIdx = charIndex(chars[i]) + 2;
			width += glyphMetrics[charIdx];
		}
		
		return width;
	}
	
	public final void drawText(final Graphics g, final String string, int x, final int y)
	{
		final char[] chars = string.toCharArray();
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipRight = clipX + g.getClipWidth();
		final int clipBottom = clipY + g.getClipHeight();
		
		for (int i = 0; i < chars.length; i++)
		{
			final int charIdx = charIndex(chars[i]);
			// Intersects the glyph cell with the caller's original clip, so drawing never spills
			// outside either rectangle.
			final int clipStartX = Math.max(x, clipX);
			final int clipStartY = Math.max(y, clipY);
			final int clipEndX = Math.min(x + glyphMetrics[charIdx + 2], clipRight);
			final int clipEndY = Math.min(y + glyphHeight, clipBottom);
			
			g.setClip(clipStartX, clipStartY, clipEndX - clipStartX, clipEndY - clipStartY);
			// Shifting the atlas left and up by the glyph's offsets puts that glyph's top-left
			// pixel at (x, y), inside the clip just set.
			g.drawImage(fontImage, x - glyphMetrics[charIdx], y - glyphMetrics[charIdx + 1], Graphics.LEFT | Graphics.TOP);
			// The pen advances even when the glyph was clipped away, so later characters keep
			// their positions.
			x += glyphMetrics[charIdx + 2];
		}
		
		// Each glyph overwrote the clip, so the caller's rectangle is restored once after the
		// loop.
		g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
	}
	
	// Maps a character to its offset in glyphMetrics; ASCII keeps its code,
	// Cyrillic capitals go to slots 192..223 and lowercase to 224..255
	private static final int charIndex(final char c)
	{
		// Codes 0..127 keep their own slot.
		if (c < 128)
		{
			return c * 3;
		}
		else if ((c >= '\u0410') && (c <= '\u042f'))
		{
			// For example, U+0411 becomes slot 193, offset 579.
			return (c + 192 - '\u0410') * 3;
		}
		else if ((c >= '\u0430') && (c <= '\u044f'))
		{
			// For example, U+0430 becomes slot 224, offset 672.
			return (c + 224 - '\u0430') * 3;
		}
		else
		{
			// Any other character falls back to slot 0 and takes its metrics.
			return 0;
		}
	}
	
	/**
	 * Ids other than 0 and 1 leave every string at its previous value, or null if none was ever
	 * loaded.
	 */
	public static void loadLanguage(final int languageId)
	{
		if (languageId == 0)
		{
			textCancel = "Cancel";
			textEdit = "Edit";
			textEnter = "Enter";
			textRegister = "Register";
			textSettings = "Settings";
			textHelp = "Help";
			textExit = "Exit";
			textSound = "Sound";
			textGameSize = "Game size";
			textMenuSize = "Menu size";
			textLinesInChat = "Lines in chat";
			textLanguage = "Language";
			textClearMemory = "Clear memory";
			textOn = "on";
			textOff = "off";
			textWelcome = "Welcome to Organic!\nFirst register and then you can play.\nWeb site: sg.game.example\nE-mail: support@game.example";
			textLogin = "Login";
			textPassword = "Password";
			textShipName = "Ship name";
			textInfo = "Info";
			textRules = "Rules";
			textRulesBody = "1. Vulgar, offensive words in game are forbidden (ship names).\n" +
					"2. Accounts exchange is forbidden.\n" +
					"3. Advertisement is forbidden.\n" +
					"4. Additional programs that help playing (clickers) are forbidden.\n" +
					"Administration can block account(s) of the offenders.";
			textWait = "Wait";
			textConnecting = "Connecting to server...";
			// Both languages list nine phrases in the same order, so a phrase index means the same
			// message in either language.
			chatPhrases = new String[]{"Hi!", "Let's fight!", "Don't attack!", "Stop!", "Cool!", "No!", "?", "Sleeping", "Help!"};
			textCustom = "Custom";
		}
		else if (languageId == 1)
		{
			textCancel = "Отмена";
			textEdit = "Правка";
			textEnter = "Вход";
			textRegister = "Регистрация";
			textSettings = "Настройки";
			textHelp = "Помощь";
			textExit = "Выход";
			textSound = "Звук";
			textGameSize = "Размер объектов";
			textMenuSize = "Размер кнопок";
			textLinesInChat = "Строк в чате";
			textLanguage = "Язык";
			textClearMemory = "Очистка памяти";
			textOn = "вкл.";
			textOff = "выкл.";
			textWelcome = "Добро пожаловать в Organic!\nДля начала необходимо зарегистрироваться, и только потом вы сможете играть.\nОф.сайт: sg.game.example\nE-mail: support@game.example";
			textLogin = "Логин";
			textPassword = "Пароль";
			textShipName = "Название корабля";
			textInfo = "Информация";
			textRules = "Правила";
			textRulesBody = "1. Мат и оскорбления в игре запрещены (названия кораблей).\n" +
					"2. Запрещена покупка/продажа аккаунтов, а также реальной валюты.\n" +
					"3. Запрещена самовольная реклама сторонних ресурсов.\n" +
					"4. Запрещены вспомогательные приложения (автоклики, изменение кода приложения).\n" +
					"За нарушение одного из правил - администрация в праве выдать блок.";
			textWait = "Подождите";
			textConnecting = "Идет соединение с сервером...";
			chatPhrases = new String[]{"Привет!", "Давай в бой!", "Не нападать!", "Стой!", "Круто!", "Нет!", "?", "Хрр-хрр", "Помоги!"};
			textCustom = "Написать";
		}
		
		// Recorded after the strings so the id matches the strings just set when a branch ran.
		currentLanguage = languageId;
	}
}
