/*
 * Holds one regex substitution for a dotted field path and splits the path into tokens, the first
 * of which becomes the anchor.
 */
package configuration;

import java.util.regex.Pattern;

public class FilterImpl implements Filter {
	
	private String anchor;
	private String fullPath;
	private String regex;
	private String replaceWith;
	private String[] tokens;
	
	/**
	 * The path is split on a literal dot, so "a.b.c" gives tokens a, b, c and anchor "a". When
	 * split returns no tokens, as for ".", fullPath becomes both the anchor and the only token.
	 */
	public FilterImpl(String fullPath, String regex, String replaceWith) {
		this.fullPath = fullPath;
		String[] pathTokens = fullPath.split(Pattern.quote("."));
		
		if(pathTokens.length > 0) {
			anchor = pathTokens[0];
			this.tokens = pathTokens;
		}else {
			anchor = fullPath;
			this.tokens = new String[]{anchor};
		}
		
		this.regex = regex;
		this.replaceWith = replaceWith;
	}
	
	/**
	 * replaceAll treats regex as a pattern, and $ and backslash in replaceWith are special.
	 */
	@Override
	public String apply(String s) {
		return s.replaceAll(regex, replaceWith);
	}
	
	@Override
	public String getFullPath() {
		return fullPath;
	}
	
	@Override
	public String[] getFullPathTokens() {
		return tokens;
	}
	
	@Override
	public String getAnchor() {
		return anchor;
	}
	
	@Override
	public String getRegex() {
		return regex;
	}
	
	@Override
	public String getReplaceWith() {
		return replaceWith;
	}

	@Override
	public String toString() {
		return fullPath;
	}
}
