// Stand-in for Facebook's servers (see README.md): parses and evaluates the subset of FQL that
// the app sends, SELECT cols FROM table WHERE c AND c ... [ORDER BY col [asc|desc]] [LIMIT n].
package stub.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Fql {
	private static final Pattern TOKEN = Pattern
			.compile("\\s*(?:([A-Za-z_][A-Za-z0-9_]*)|(-?\\d+(?:\\.\\d+)?)|'([^']*)'|\"([^\"]*)\"|(!=|<>|<=|>=|[=<>(),*]))");

	/** Thrown for a query that can't be parsed (FQL error 601). */
	public static class ParseException extends Exception {
		ParseException(String message) {
			super(message);
		}
	}

	private final Store store;
	private final long viewer;
	private final List<Object> tokens = new ArrayList<Object>();
	private int pos;

	private Fql(Store store, long viewer, String query) throws ParseException {
		this.store = store;
		this.viewer = viewer;
		Matcher m = TOKEN.matcher(query);
		int at = 0;
		while (m.find(at) && m.start() == at) {
			if (m.group(1) != null) {
				tokens.add(new Word(m.group(1)));
			} else if (m.group(2) != null) {
				tokens.add(new BigDecimal(m.group(2)));
			} else if (m.group(3) != null || m.group(4) != null) {
				tokens.add(m.group(3) != null ? m.group(3) : m.group(4));
			} else {
				tokens.add(new Word(m.group(5)));
			}
			at = m.end();
		}
		if (!query.substring(at).trim().isEmpty()) {
			throw new ParseException("unexpected text at " + at + ": " + query.substring(at));
		}
	}

	public static List<JSONObject> query(Store store, long viewer, String query) throws ParseException {
		Fql fql = new Fql(store, viewer, query);
		List<JSONObject> rows = fql.select();
		if (fql.pos != fql.tokens.size()) {
			throw new ParseException("unexpected " + fql.tokens.get(fql.pos));
		}
		return rows;
	}

	private List<JSONObject> select() throws ParseException {
		expect("select");
		List<String> columns = new ArrayList<String>();
		do {
			columns.add(word());
		} while (accept(","));
		expect("from");
		String table = word();
		List<Condition> conditions = new ArrayList<Condition>();
		// WHERE is optional here and its columns are never checked for an index, whereas
		// Facebook's FQL rejected a statement with no indexable column in its WHERE clause (error
		// 604).
		if (accept("where")) {
			do {
				conditions.add(condition());
			} while (accept("and"));
		}
		String orderBy = null;
		boolean descending = false;
		if (accept("order")) {
			expect("by");
			orderBy = word();
			descending = accept("desc");
			if (!descending) {
				accept("asc");
			}
		}
		int limit = Integer.MAX_VALUE;
		if (accept("limit")) {
			limit = ((BigDecimal) next()).intValue();
		}
		try {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject row : store.rows(table, viewer)) {
				boolean match = true;
				for (Condition condition : conditions) {
					match &= condition.test(row);
				}
				if (match) {
					rows.add(row);
				}
			}
			if (orderBy != null) {
				final String key = orderBy;
				Comparator<JSONObject> order = new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject a, JSONObject b) {
						return compareValues(a.opt(key), b.opt(key));
					}
				};
				Collections.sort(rows, descending ? Collections.reverseOrder(order) : order);
			}
			List<JSONObject> result = new ArrayList<JSONObject>();
			for (JSONObject row : rows.subList(0, Math.min(limit, rows.size()))) {
				JSONObject out = new JSONObject();
				for (String column : columns) {
					if (!row.has(column)) {
						throw new ParseException(column + " is not a member of the " + table + " table.");
					}
					out.put(column, row.get(column));
				}
				result.add(out);
			}
			return result;
		} catch (JSONException e) {
			throw new ParseException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new ParseException(e.getMessage());
		}
	}

	private interface Condition {
		boolean test(JSONObject row) throws JSONException, ParseException;
	}

	private Condition condition() throws ParseException {
		final Object left = operand();
		if (accept("in")) {
			if (!accept("(")) {
				final String arrayColumn = word();
				return new Condition() {
					@Override
					public boolean test(JSONObject row) throws JSONException {
						JSONArray array = row.optJSONArray(arrayColumn);
						for (int i = 0; array != null && i < array.length(); i++) {
							if (compareValues(value(left, row), array.get(i)) == 0) {
								return true;
							}
						}
						return false;
					}
				};
			}
			final List<Object> values = new ArrayList<Object>();
			if (peek("select")) {
				for (JSONObject row : select()) {
					Object value = row.opt(row.keys().next());
					JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
					for (int i = 0; i < array.length(); i++) {
						values.add(array.opt(i));
					}
				}
			} else {
				do {
					values.add(operand());
				} while (accept(","));
			}
			expect(")");
			return new Condition() {
				@Override
				public boolean test(JSONObject row) throws JSONException {
					for (Object value : values) {
						if (compareValues(value(left, row), value(value, row)) == 0) {
							return true;
						}
					}
					return false;
				}
			};
		}
		final String op = ((Word) next()).text;
		final Object right = operand();
		if (!op.matches("!=|<>|<=|>=|=|<|>")) {
			throw new ParseException("unknown operator " + op);
		}
		return new Condition() {
			@Override
			public boolean test(JSONObject row) throws JSONException {
				int c = compareValues(value(left, row), value(right, row));
				return op.equals("=") ? c == 0 : op.equals("!=") || op.equals("<>") ? c != 0 : op.equals("<") ? c < 0
						: op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
			}
		};
	}

	/** A literal, me() as the viewer's uid, or a column (a Word). */
	private Object operand() throws ParseException {
		Object token = next();
		if (token instanceof Word && ((Word) token).text.equalsIgnoreCase("me")) {
			expect("(");
			expect(")");
			return BigDecimal.valueOf(viewer);
		}
		return token;
	}

	private static Object value(Object operand, JSONObject row) throws JSONException {
		if (operand instanceof Word) {
			String column = ((Word) operand).text;
			if (!row.has(column)) {
				throw new JSONException(column + " is not a column");
			}
			return row.get(column);
		}
		return operand;
	}

	/** Numbers, and strings that hold numbers, compare by value; anything else as text. */
	static int compareValues(Object a, Object b) {
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static BigDecimal number(Object value) {
		try {
			return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Object next() throws ParseException {
		if (pos >= tokens.size()) {
			throw new ParseException("unexpected end of query");
		}
		return tokens.get(pos++);
	}

	private boolean peek(String word) {
		return pos < tokens.size() && tokens.get(pos) instanceof Word && ((Word) tokens.get(pos)).text.equalsIgnoreCase(word);
	}

	private boolean accept(String word) {
		if (peek(word)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String word) throws ParseException {
		if (!accept(word)) {
			throw new ParseException("expected " + word + " at token " + pos);
		}
	}

	private String word() throws ParseException {
		Object token = next();
		if (!(token instanceof Word) || !((Word) token).text.matches("[A-Za-z_]\\w*")) {
			throw new ParseException("expected a name, got " + token);
		}
		return ((Word) token).text;
	}

	private static class Word {
		final String text;

		Word(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
