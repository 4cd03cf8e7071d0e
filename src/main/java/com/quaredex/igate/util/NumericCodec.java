package com.quaredex.igate.util;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Field;

public class NumericCodec {

	/**
	 * <p>문자열에서 Numeric 객체를 생성하는 함수로, Field가 주어진 경우 overflow 옵션을 체크한다.
	 * 
	 * @param field - Numeric을 생성시 사용되는 Field
	 * @param source - Numeric 객체로 변환할 문자열
	 * @param allowBlank - true인 경우 빈 문자열은 null로 반환
	 * @param overflow - true인 경우 validation 수행
	 */
	public static Numeric decode(Field field, String source, boolean allowBlank, boolean overflow) throws IGateException {
		// Parses a fixed-width numeric text: leading zeros and blanks, an optional sign, digits,
		// an optional dot and trailing zeros or blanks. A NUL char counts as blank. Example: "
		// -007.50 " yields "-7.5".
		int i = 0;

		// 0부터 시작하는지 체크
		boolean zeroHead = false;
		// 0 뒤에 공백이 나왔는지 체크
		boolean zeroTail = false;
		// 소수점 위치를 체크
		int dotPos = -1;
		// 부호를 체크
		boolean minus = false;

		int len = source.length();
		char c = 0;

		// 0으로 시작하는지 또는 모두 0인지 체크
		while (len > i) {
			c = source.charAt(i);
			
			// 0이면
			if ('0' == c) {
				// 0 포함 공백 뒤에 0이 존재하면 사용할 수없는 문자열
				if (zeroTail) {
					throw new NumberFormatException("Invalid number ["
							+ convertSource(source) + "]");
				}
				
				// 0 시작
				zeroHead = true;

			} else if (isWhitespace(c)) {
				if (zeroHead) {
					// 앞에 0 있으면 0 뒤에 오는 모든 공백은 0과 동일 작업
					zeroTail = true;
				}

			} else {
				break;
			}

			i++;
		}

		// 모두 0 또는 공백이면
		if (i >= len) {
			if (zeroHead) {
				// 0을 표현하는 값
				return null == field ? new Numeric("0") : new Numeric("0", null, field.getLength(), field.getScale());

			} else if (allowBlank) {
				// 빈 문자열은 null 
				return null;

			} else {
				// null인 사용할 수 없는 문자열은 exception
				throw new NumberFormatException("Invalid number ["
						+ convertSource(source) + "]");
			}
		}

		// Reused here to mean a sign was seen, so zeros right after the sign get skipped too.
		zeroHead = false;

		switch (c) {
		case '+':
			i++;
			// +이면 뒤에 0으로 시작될 수 있으므로
			zeroHead = true;
			break;
		case '-':
			minus = true;
			i++;
			// -이면 뒤에 0으로 시작될 수 있으므로
			zeroHead = true;
			break;
		}

		// 부호 뒤에 나오는 0을 모두 skip
		if (zeroHead) {
			while (len > i) {
				c = source.charAt(i);
				
				// 0이 아니면 break
				if ('0' != c) {
					break;
				}

				i++;
			}
		}

		// Start of the significant digits; for "+0012" it points at "1".
		int start = i;
		
		// 숫자가 아니면 break
		while (len > i) {
			c = source.charAt(i);
			
			if (!Character.isDigit(c)) {
				break;
			}

			i++;
		}

		int end;

		// 끝에 도달했는지 체크
		if (len > i) {
			// With a dot, trailing zeros and blanks are cut back to the dot; for "12.300" end
			// stops after "3", and for "12.00" end equals dotPos so the dot itself is dropped.
			if ('.' == c) {
				// 소수점이면
				dotPos = i;
				// 끝에서부터 검사
				i = len - 1;
				
				// 끝에 붙은 0 또는 공백은 제외
				while (dotPos < i) {
					c = source.charAt(i);

					if ('0' != c && !isWhitespace(c)) {
						break;
					}

					i--;
				}

				end = dotPos != i ? i + 1 : i;
			} else {
				// 끝에 붙은 공백은 제외
				end = i - 1;
				i = len - 1;

				while (end < i) {
					c = source.charAt(i);

					if (!isWhitespace(c)) {
						break;
					}

					i--;
				}

				end = i + 1;
			}
		} else {
			end = i;
		}

		// 주어진 범위에 대한 validation 체크
		for (i = start; end > i; i++) {
			if ((dotPos != i && !Character.isDigit(source.charAt(i)))
					|| (dotPos == i && '.' != source.charAt(i))) {
				c = source.charAt(i);

				if (!Character.isLetter(c)) {
					c = '?';
				}

				throw new NumberFormatException("Invalid number ["
						+ convertSource(source) + " (" + c + ")]");
			}
		}

		// 소수점으로 시작하면 앞에 0을 붙임
		source = start == dotPos ? "0" + source.substring(start, end) : source.substring(start, end);

		// -부호가 있으면 붙임
		if (minus) {
			source = '-' + source;
		}

		// overflow 체크
		if (overflow && null != field) {
			// Length includes the dot when scale is positive, so length 7 with scale 2 leaves 4
			// integer digits. Leading zeros were already stripped and do not count.
			if (0 < (len = field.getLength())) {
				// 소수점 이후 자릿수 체크
				if (0 < (i = field.getScale())) {
					len -= i + 1;
				}

				if (0 <= dotPos && end != dotPos) {
					if (dotPos - start > len) {
						// 소수점 이전 자릿수보다 큰경우 overflow
						throw new NumberFormatException("OverFlow : " + source);

					} else if (end - dotPos - 1 > i) {
						// 소수점 이후 자릿수보다 큰경우 underflow
						throw new NumberFormatException("UnderFlow : " + source);
					}

				} else if (end - start > len) {
					// 자릿수보다 큰경우 overflow
					throw new NumberFormatException("OverFlow : " + source);
				}
			}
		}

		return null == field ? new Numeric(source) : new Numeric(source, null, field.getLength(), field.getScale());
	}

	/**
	 * <p>Numeric 객체를 문자열로 변환 함수
	 * 
	 * @param numeric - 변환할 Numeric 객체
	 * @param sign - true인 경우 양수(+)를 표현하기 위함
	 * @param overflow - 0인 경우 overflow/underflow 시 exception, 음수인 경우 넘치는 자릿수를 잘라냄, 양수인 경우 넘치는 자릿수를 그대로 유지
	 */
	public static String encode(Numeric numeric, boolean sign, int overflow) {
		// A length of zero or less means no fixed width, so the plain text is returned.
		String source = numeric.toString();
		if (0 >= numeric.length) {
			return source;
		}

		int len = source.length();
		int dot = source.indexOf('.');
		boolean minus = 0 < len && '-' == source.charAt(0);

		StringBuffer sb = new StringBuffer();
		if (minus) {
			sb.append('-');
		}

		int start = minus ? 1 : 0;
		int end = 0 <= dot ? dot : len;
		// Integer width is length minus scale, minus one for a minus sign and one for the dot; for
		// length 8, scale 2, negative, it is 4.
		int count = numeric.length - numeric.scale;

		if (minus) {
			count--;
		}

		if (0 < numeric.scale) {
			count--;
		}

		// Short values are left-padded with zeros; a requested '+' takes one padding slot.
		if (end - start < count) {
			if (sign && !minus) {
				sb.append('+');
				count--;
			}

			count = count - end + start;

			for (int i = 0; count > i; i++) {
				sb.append('0');
			}

		} else if (end - start > count) {

			// Integer overflow: a negative mode keeps the rightmost digits, zero throws, and a
			// positive mode keeps every digit and exceeds the width.
			if (0 > overflow) {
				// 맨앞에서부터 넘치는 자릿수를 잘라냄
				start = start + (end - start - count);

			} else if (0 == overflow) {
				throw new NumberFormatException("OverFlow : " + source);
			}
		}

		sb.append(source.substring(start, end));

		// With a positive mode and no scale, an existing fraction is still written after a dot.
		if (0 < numeric.scale || 0 < dot) {
			if (0 < numeric.scale || 0 < overflow) {
				sb.append('.');
			}

			if (0 <= dot) {
				start = dot + 1;

				// Extra fraction digits throw when the mode is zero, are cut when it is negative,
				// and are kept when it is positive.
				if ((start + numeric.scale) < len && 0 >= overflow) {
					if (0 <= overflow) {
						// 이경우는 underflow가 발생하므로 exception
						throw new NumberFormatException("UnderFlow : " + source);
					}
					
					end = start + numeric.scale;

				} else {
					end = len;
				}

				sb.append(source.substring(start, end));

				count = end - start;
			} else {
				count = 0;
			}

			// The fraction is right-padded with zeros up to scale.
			for (; numeric.scale > count; count++) {
				sb.append('0');
			}
		}

		return sb.toString();
	}

	private static String convertSource(String source) {
		StringBuffer sb = new StringBuffer();

		// Builds the text for error messages: letters and digits stay, blanks become spaces and
		// every other char becomes '?'.
		for (char c : source.toCharArray()) {
			sb.append(Character.isLetterOrDigit(c) ? c : (isWhitespace(c) ? ' '
					: '?'));
		}

		return sb.toString();
	}

	private static boolean isWhitespace(char c) {
		// A NUL char counts as blank, in line with the zero-filled fields decode accepts.
		return (0 == c) ? true : Character.isWhitespace(c);
	}
}
