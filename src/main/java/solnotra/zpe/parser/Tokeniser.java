/*
 * Declares what a tokeniser supplies: a mapping from strings to byte codes and from symbols to
 * text, plus delimiter, quote, whitespace, word and comment definitions.
 */
package solnotra.zpe.parser;

import java.util.ArrayList;

public interface Tokeniser
{
	public byte stringToByteCode(String s);

	public String symbolToString(int symbol);

	public String delimiterCharacters();

	public String quoteTypes();

	public String[] listOfSubsequentCharacters();

	public String[] listOfBoundWords();

	public String[] listOfWhitespaces();

	public ArrayList<ZPEComment> listOfComments();
}
