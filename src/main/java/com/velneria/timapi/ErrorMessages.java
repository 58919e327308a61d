package com.velneria.timapi;

import com.velneria.timapi.constants.ResultCode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class translating result codes to error messages.
 */
public class ErrorMessages {

	public static final String DEFAULT_LANGUAGE = "default";

	/**
	 * Filled on first lookup from the bundled CSV resource. It has one inner map per result code,
	 * keyed by lower-case language.
	 */
	private static Map<ResultCode, Map<String, String>> messageMap;

	private ErrorMessages() {
	}

	/**
	 * Translates a result code into an error message in the language configured for the terminal.
	 *
	 * @param errorCode the result code
	 * @param terminal the terminal whose configured language is used
	 *
	 * @return an error message
	 */
	public static String getErrorMessage(ResultCode errorCode, Terminal terminal) {
		// Without configuration data, an empty language is used. It matches no language column, so
		// the default message is returned.
		if (terminal.getConfigData() == null) {
			return getErrorMessage(errorCode, "");
		} else {
			return getErrorMessage(errorCode, terminal.getConfigData().getLanguage());
		}
	}
	
	/**
	 * Translates a result code into an error message in the language configured for the terminal.
	 * If there's no error message available for the given result code, <code>null</code> will be returned.
	 *
	 * @param errorCode the result code
	 * @param terminal the terminal whose configured language is used
	 *
	 * @return an error message or <code>null</code>
	 */
	public static String getErrorMessageOrNull(ResultCode errorCode, Terminal terminal) {
		if (terminal.getConfigData() == null) {
			return getErrorMessageOrNull(errorCode, "");
		} else {
			return getErrorMessageOrNull(errorCode, terminal.getConfigData().getLanguage());
		}
	}

	/**
	 * Translates a result code into a language specific error message. If there's no error message
	 * available for the given result code, neither in the desired language nor in
	 * {@value #DEFAULT_LANGUAGE}, the error code will be returned as a string.
	 *
	 * @param errorCode the result code
	 * @param language the language code, or {@value #DEFAULT_LANGUAGE}
	 *
	 * @return a language specific error message
	 */
	public static String getErrorMessage(ResultCode errorCode, String language) {
		String errMsg = getErrorMessageOrNull(errorCode, language);

		if (errMsg == null) {
			return errorCode.toString();
		}
		return errMsg;
	}

	/**
	 * Translates a result code into a language specific error message. If there's no error message
	 * in the desired language available for the given result code, the message in {@value #DEFAULT_LANGUAGE}
	 * will be returned. If there is no error message in {@value #DEFAULT_LANGUAGE} available as well,
	 * <code>null</code> will be returned.
	 *
	 * @param errorCode the result code
	 * @param language the language code, or {@value #DEFAULT_LANGUAGE}
	 *
	 * @return a language specific error message or <code>null</code>
	 */
	public static String getErrorMessageOrNull(ResultCode errorCode, String language) {
		if (messageMap == null) {
			loadMessageMap();
		}

		// Codes with no row in the CSV still have an empty inner map, so this null check only
		// covers codes outside ResultCode.
		Map<String, String> msgMap = messageMap.get(errorCode);
		if (msgMap == null) {
			return null;
		}

		String errMsg;
		// The language must not be null. Lookup is case-insensitive because the header languages
		// are stored in lower case.
		language = language.toLowerCase();
		// The bare codes "de" and "fr" fall back to the "de-ch" and "fr-ch" columns.
		if (language.equals("de")) {
			language = "de-ch";
		} else if (language.equals("fr")) {
			language = "fr-ch";
		}
		errMsg = msgMap.get(language);
		// An empty cell counts as missing, so the default message is tried next.
		if (errMsg != null && !errMsg.isEmpty()) {
			return errMsg;
		}

		errMsg = msgMap.get(DEFAULT_LANGUAGE);
		if (errMsg != null && !errMsg.isEmpty()) {
			return errMsg;
		}

		return null;
	}

	private static void loadMessageMap() {
		messageMap = new HashMap<ResultCode, Map<String, String>>();

		InputStream is = ErrorMessages.class.getResourceAsStream("/resources/errorMessages.csv");
		// Matches either a quoted field, which may contain escaped quotes and commas, or a run of
		// non-comma characters.
		Pattern p = Pattern.compile("\"(\\\\\"|[^\"])*\"|[^,]+");
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

		Map<Integer, ResultCode> codeMap = new HashMap<Integer, ResultCode>();
		for (ResultCode code : ResultCode.values()) {
			messageMap.put(code, new HashMap<String, String>());
			// Rows carry the numeric protocol code, so this map turns that number back into the
			// public ResultCode.
			codeMap.put(com.velneria.timapi.protocol.constants.sixml.ResultCode.convert(code), code);
		}

		try {
			String line = br.readLine();
			List<String> languages = null;
			while (line != null) {
				if (line.isEmpty()) {
					line = br.readLine();
					continue;
				}
				Matcher m = p.matcher(line);
				if (languages == null) {
					languages = new ArrayList<String>();

					// skip the three leading header columns
					m.find();
					m.find();
					m.find();

					// the remaining header columns name the languages
					while (m.find()) {
						languages.add(convertField(m.group()).toLowerCase());
					}
				}
				else {
					// Skips the first column of a data row.
					m.find();

					// second column holds the numeric result code
					m.find();
					int errCode = Integer.parseInt(convertField(m.group()));
					// A number with no matching ResultCode gives a null inner map, and the row is
					// ignored.
					ResultCode errorCode = codeMap.get(errCode);
					Map<String, String> msgMap = messageMap.get(errorCode);

					// Skips the third column, so the message columns line up with the header
					// languages.
					m.find();

					// the first language column also serves as default message
					boolean firstLanguage = true;
					if (msgMap != null) {
						for (String language : languages) {
							m.find();

							if (firstLanguage) {
								msgMap.put(DEFAULT_LANGUAGE, convertField(m.group()));
								firstLanguage = false;
							}
							msgMap.put(language, convertField(m.group()));
						}
					}
				}
				line = br.readLine();
			}
		} catch (Exception e) {
			// Any read or parse error stops loading. Rows read before it stay in the map.
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}


	/**
	 * Strips surrounding quotes and unescapes quotes inside. For example, "a\"b" becomes a"b.
	 * Unquoted fields and fields shorter than two characters are returned unchanged.
	 */
	private static String convertField(String field) {
		if (field.length() < 2) {
			return field;
		}
		if (field.charAt(0) != '"') {
			return field;
		}
		return field.substring(1, field.length() - 1).replace("\\\"", "\"");
	}

}
