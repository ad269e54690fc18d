package com.galvetix.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** HtmlUtil escaping and the CharUtil checks. */
class TextCheckTest {

	@Test
	void htmlUtilEscapes() {
		assertEquals("a&lt;b&gt; &amp; &quot;c&quot; &#39;d&#39;", HtmlUtil.escape("a<b> & \"c\" 'd'"));
		assertEquals("", HtmlUtil.escape(null));
		assertEquals("&nbsp;", HtmlUtil.spaceIfEmpty(""));
		assertEquals("x&amp;y&#10;z&#10;w", HtmlUtil.toTableString("x&y\r\nz\nw"));
	}

	@Test
	void charUtilChecks() {
		CharUtil.CharCheck c = new CharUtil.CharCheckHalfLetterOrDigit();
		assertTrue(CharUtil.checkAllTrue("Abc09", c));
		assertFalse(CharUtil.checkAllTrue("ab-c", c));
		assertFalse(CharUtil.checkAllTrue("ａｂ", c), "full-width letters are refused");
		assertFalse(CharUtil.checkAllTrue(null, c));
		assertTrue(CharUtilEx.isHalfLetterOrDigitOrUnderScoreOrSpace("rule_1 out"));
		assertFalse(CharUtilEx.isHalfLetterOrDigitOrUnderScoreOrSpace("rule-1"));
	}

	@Test
	void wildcardMatchesTextThatEndsWhereTheStarsBegin() {
		assertTrue(StringUtilEx.matchWildcardString("rule", "rule**"));
	}

	@Test
	void separatesSectionsEnclosedAfterTheStart() {
		assertEquals(java.util.List.of("{b", "{b}c"), StringUtil.separateEnclosedString("a{b}c", "{", "}"));
	}
}
