/*
 * Converts FictionBook XML from a LineReader into styled Android text, one bounded chunk per
 * parse() call. Input arrives in reads that end at '>', and a character scanner collects tag text
 * into buffer while passing visible text through and decoding entity references. Tags become
 * pending line breaks, a paragraph indent, or bold, italic, underline and code spans. All of this
 * state lives in fields, so a tag or span begun in one chunk carries on into the next, while
 * metadata and binary sections are skipped.
 */
package com.prisanex.textreader;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.io.IOException;
import java.util.Locale;

class Fb2Parser extends DocumentParser {

	/**
	 * Holds the text between '<' and '>' of the tag being read; it survives across parse() calls,
	 * so a tag split between chunks is still recognised.
	 */
	private final StringBuilder buffer;
	private boolean inTag;
	private boolean inDescription;
	private boolean inBinary;
	private boolean inTitle;
	private boolean pendingIndent;
	private boolean inCode;
	private boolean inLink;
	/**
	 * Start offsets in the current builder of the open bold, italic, underline and code spans; -1
	 * means no span is open.
	 */
	private int boldStart;
	private int italicStart;
	private int underlineStart;
	private int codeStart;
	private int poemDepth;						// epigraph/poem nesting counter used for paragraph spacing
	/**
	 * pendingBreak and breakLines hold line breaks back until the next visible character, so runs
	 * of tags or whitespace alone never emit them.
	 */
	private boolean pendingBreak;
	private int breakLines;						// line breaks to emit before the next text
	/**
	 * Counts reads appended since breaks were last flushed; it is reset then and after each
	 * intermediate PositionSpan.
	 */
	private int lineCount;

	Fb2Parser(LineReader reader, ReaderSettings s, boolean wrapText) {
		super(reader, s, wrapText);

		buffer = new StringBuilder();
		inTag = false;
		inDescription = false;
		inBinary = false;
		inTitle = false;
		pendingIndent = false;
		inCode = false;
		inLink = false;
		boldStart = -1;
		italicStart = -1;
		underlineStart = -1;
		codeStart = -1;
		poemDepth = 0;
		pendingBreak = false;
		breakLines = 0;
		lineCount = 0;
	}

	@Override
	public SpannableStringBuilder parse() throws IOException {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		long startOffset = source.getPosition();
		String line;
		int lines = 0;
		long lineStartPosition;

		// Stops once the chunk reaches 4096 characters or after 64 reads that set lineComplete;
		// the last read can push the chunk past 4096.
		while (sb.length() < 4096 && lines < 64) {
			lineStartPosition = source.getPosition();
			line = source.readLine('>');
			if (source.lineComplete)
				lines++;

			if (line != null) {

				char[] chars = line.toCharArray();
				int len = line.length();

				for (int i = 0; i < len; i++)
					switch (chars[i]) {
					case '<':
						if (inTag) {
							buffer.append(chars[i]);
						} else {
							buffer.setLength(0);
							inTag = true;
						}
						break;
					case '>':
						// Until the first tag closes, a '>' seen outside a tag means reading began
						// mid-tag, so the text gathered so far is discarded and the chunk offset
						// moves to this read's start.
						if (active) {
							if (!inTag) {
								// text before the first complete tag is dropped
								sb = new SpannableStringBuilder();
								startOffset = lineStartPosition;
								break;
							}
							active = false;
						}

						// Tag names are compared lowercased and trimmed; startsWith also matches
						// tags with attributes, which is why "p" and "p " are tested separately,
						// so that "poem" does not match.
						String b = buffer.toString().toLowerCase(Locale.getDefault()).trim();

						// A lone br or tr only requests a break, and each further one before
						// visible text adds a line: three br in a row raise breakLines from 0 to
						// 2.
						if (b.startsWith("br") || b.startsWith("tr ") || b.compareTo("tr") == 0) {
							if (pendingBreak)		// second break in a row adds a line
								breakLines++;
							pendingBreak = true;
						} else if (b.startsWith("/stanza") || b.compareTo("/tr") == 0) {	// stanza end
							pendingBreak = true;
							if (breakLines < 2)
								breakLines = 2;
							poemDepth = 0;
						} else if (b.startsWith("dd") || b.startsWith("p ") ||		// start of paragraph
							b.compareTo("p") == 0 || b.compareTo("/p") == 0 ||		// end of paragraph
							b.compareTo("v") == 0 || b.compareTo("/v") == 0) {		// poem line
							pendingIndent = true;
							pendingBreak = true;
							if (breakLines < 1)
								breakLines = 1;
							// Inside an epigraph or poem only the first paragraph keeps the
							// block's spacing: poem sets depth 1 and breakLines 3, the opening v
							// keeps 3 and raises depth to 2, and after that every p or v forces
							// breakLines to 0.
							if (poemDepth > 1)
								breakLines = 0;
							if (poemDepth > 0)
								poemDepth++;
						} else if (b.startsWith("title") || b.startsWith("subtitle")) {		// start of title/subtitle
							inTitle = true;
							pendingBreak = true;
							breakLines = 4;
						} else if (b.startsWith("/title") || b.startsWith("/subtitle")) {	// end of title
							// If inTitle is still set, no visible text followed the opening tag,
							// so no bold span was started and there is nothing to close.
							if (!inTitle) {
								if (boldStart != -1) {
									sb.setSpan(new StyleSpan(Typeface.BOLD), boldStart, sb.length(), 0);
									boldStart = -1;
								}
								pendingBreak = true;
								breakLines = 3;
							} else {
								inTitle = false;
							}
						} else if (b.startsWith("empty-line")) {
							pendingBreak = true;
							breakLines = 3;
						} else if (b.startsWith("text-author")) {
							breakLines = 2;
							poemDepth = 0;
						} else if (b.startsWith("/text-author")) {
							breakLines = 3;
						} else if (b.startsWith("strong") || b.startsWith("emphasis") || b.startsWith("cite")) {	// all rendered as italic
							italicStart = sb.length();
						} else if (b.startsWith("/strong") || b.startsWith("/emphasis") || b.startsWith("/cite")) {
							if (italicStart != -1) {
								sb.setSpan(new StyleSpan(Typeface.ITALIC), italicStart, sb.length(), 0);
								italicStart = -1;
							}
						} else if (b.startsWith("epigraph") || b.startsWith("poem")) {		// switch to italic block format
							italicStart = sb.length();
							pendingBreak = true;
							breakLines = 3;
							poemDepth++;
						} else if (b.startsWith("/epigraph") || b.startsWith("/poem")) {
							if (italicStart != -1) {
								sb.setSpan(new StyleSpan(Typeface.ITALIC), italicStart, sb.length(), 0);
								italicStart = -1;
							}
							pendingBreak = true;
							breakLines = 3;
							poemDepth = 0;
						} else if (b.startsWith("code")) {		// code, preformatted text
							inCode = true;
						} else if (b.startsWith("/code")) {
							// If inCode is still set, the element had no visible text and no span
							// start was recorded.
							if (inCode) {
								inCode = false;
							} else {
								if (codeStart != -1) {
									sb.setSpan(new TypefaceSpan(typeface), codeStart, sb.length(), 0);
									sb.setSpan(new RelativeSizeSpan(textSize), codeStart, sb.length(), 0);
									codeStart = -1;
								}
							}
						} else if (b.startsWith("a ")) {
							inLink = true;
						} else if (b.startsWith("/a ") || b.compareTo("/a") == 0) {
							// As with code, a still-set inLink means no underline start was
							// recorded.
							if (inLink) {
								inLink = false;
							} else {
								if (underlineStart != -1) {
									sb.setSpan(new UnderlineSpan(), underlineStart, sb.length(), 0);
									underlineStart = -1;
								}
							}
						} else if (b.startsWith("/th") || b.startsWith("/td")) {
							// Table cells are separated by a space, while rows go through the
							// break handling above.
							sb.append(' ');
						} else if (b.startsWith("description")) {
							inDescription = true;
						} else if (b.startsWith("/description")) {
							inDescription = false;
						} else if (b.startsWith("binary")) {
							inBinary = true;
						} else if (b.startsWith("/binary")) {
							inBinary = false;
						}

						inTag = false;
						break;
					default:
						if (inTag) {
							buffer.append(chars[i]);
						} else if (inDescription || inBinary) {
							// skip descriptions (meta information) and FB2 binary content (base64-encoded images)
						} else {

							// Only non-whitespace text flushes pending breaks and the indent and
							// opens title, code or link spans, so these spans start at visible
							// text.
							if (chars[i] != ' ' && chars[i] != '\t') {
								if (pendingBreak) {
									DialogUtils.appendBreaks(sb, breakLines, lineStartPosition, this.wrapLines);

									pendingBreak = false;
									lineCount = 0;
									breakLines = 0;
								}
								if (pendingIndent) {
									// The indent uses four no-break spaces, so line wrapping never
									// splits it.
									for (int j = 0; j < 4; j++)
										sb.append('\u00A0');
									pendingIndent = false;
								}
								if (inTitle) {
									boldStart = sb.length();
									inTitle = false;
								}
								if (inCode) {
									codeStart = sb.length();
									inCode = false;
								}
								if (inLink) {
									underlineStart = sb.length();
									inLink = false;
								}
							}

							if (chars[i] == '&') {
								// character or named entity reference
								int j = i + 1;
								if (j < len && chars[j] == '#')
									j++;
								for (; j < len && DialogUtils.isEntityNameChar(chars[j]); j++) {}
								// Decoding needs a terminator within this read and at least two
								// name characters, counting a '#' as one: "&amp;" gives j - i - 2
								// = 2 and is decoded, while "&a;" or an unterminated reference is
								// copied as a literal '&'.
								if (j < len && j - i - 2 > 0) {
									StringBuilder sb2 = new StringBuilder();
									if (chars[i + 1] == '#') {
										// Digits after '#' are read in base 10 and after '#x' in
										// base 16, so "&#x41;" gives 65, 'A'; if parsing fails,
										// the default 32, a space, is appended.
										int c = 32;
										try {
											if (chars[i + 2] != 'x' && chars[i + 2] != 'X') {
												for (i += 2; i < j; i++) {
													sb2.append(chars[i]);
												}
												c = Integer.parseInt(sb2.toString());
											} else {
												for (i += 3; i < j; i++) {
													sb2.append(chars[i]);
												}
												c = Integer.parseInt(sb2.toString(), 16);
											}
										} catch (NumberFormatException e) {}
										sb.append((char) c);
									} else {
										for (i++; i < j; i++) {
											sb2.append(chars[i]);
										}
										sb.append(DialogUtils.decodeEntity(sb2.toString()));
									}
									// The copy loops leave i on the terminator; if it is not ';',
									// i is stepped back so the loop handles that character as
									// ordinary input.
									if (chars[i] != ';')
										i--;
								} else {
									sb.append('&');
								}
							} else {
								sb.append(chars[i]);
							}
						}
						break;
					}
				// A space follows every read, so text from separate reads does not run together.
				sb.append(' ');
				lineCount++;
				// After more than 1000 reads with no flushed break, the last character gets a
				// PositionSpan with this read's offset, giving long unbroken stretches
				// intermediate position marks.
				if (lineCount > 1000) {
					int x = sb.length();
					sb.setSpan(new PositionSpan(lineStartPosition), x - 1, x, 0);

					lineCount = 0;
				}
			} else {
				// At the first end of input, whatever has been gathered is returned; the next call
				// returns null.
				if (exhausted)
					return null;
				exhausted = true;
				break;
			}
		}
		int len = sb.length();
		// Spans still open at the chunk end are applied up to its end, so styling shows even when
		// the closing tag falls in a later chunk.
		if (boldStart != -1) {
			sb.setSpan(new StyleSpan(Typeface.BOLD), boldStart, len, 0);
			boldStart = 0;
		}
		if (italicStart != -1) {
			sb.setSpan(new StyleSpan(Typeface.ITALIC), italicStart, len, 0);
			italicStart = 0;
		}
		if (underlineStart != -1) {
			sb.setSpan(new UnderlineSpan(), underlineStart, len, 0);
			underlineStart = 0;
		}
		if (codeStart != -1) {
			sb.setSpan(new TypefaceSpan(typeface), codeStart, len, 0);
			sb.setSpan(new RelativeSizeSpan(textSize), codeStart, len, 0);
			codeStart = 0;
		}
		// The first character carries the source offset where the chunk began, or where the read
		// holding the first complete tag began.
		if (sb.length() > 0)
			sb.setSpan(new PositionSpan(startOffset), 0, 1, 0);
		return sb;
	}
}
