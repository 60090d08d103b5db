/*
 * Turns query text into calls on a query builder by recursive descent. The constructor reads the
 * first token, and next() moves one regex matcher through the text, keeping the current token's
 * kind, text and start position. accept and expect consume a token only when it matches. parse
 * walks the clauses in their fixed order, while or(), and() and not() build the condition, and
 * field names go through the engine as they are read. Every error is a QueryParseException that
 * carries the position of the failing token.
 */
package com.prilavia.query;

import com.prilavia.query.index.IdxField;
import com.prilavia.query.predicates.Comparison;
import com.prilavia.query.predicates.Predicate;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses query text into a query builder by recursive descent; keywords are case-insensitive.
 * Precedence in conditions: NOT over AND over OR.
 */
final class QueryParser<T> {
    /** A [TYPE.]FIELD name or a repository name. */
    static final Pattern NAME = Pattern.compile("[A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*");
    /**
     * Groups 1 to 4 are a number, a name, quoted text (a doubled quote stands for one quote) and
     * an operator. next() maps them to kinds n, w, s and o. A leading minus is only read as part
     * of a number.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:(-?\\d+(?:\\.\\d+)?)|(" + NAME
            + ")|'((?:[^']|'')*)'|(!=|<=|>=|[=<>(),*]))");

    /**
     * Words that field() refuses as field names, compared in upper case.
     */
    private static final Set<String> RESERVED = Set.of("SELECT", "FROM", "WHERE", "GROUP", "BY", "HAVING", "ORDER",
            "ASC", "DESC", "LIMIT", "AND", "OR", "NOT", "TRUE", "FALSE", "NULL");

    private final QueryEngineBase<?, T, ?, ?> engine;
    private final String text;
    private final Matcher matcher;
    private int start;
    private int end;
    /**
     * Stays 0 once only whitespace is left, so accept never matches at the end of the text.
     */
    private char kind; // n number, w word, s text, o operator, 0 end of text
    private String token;
    private IdxField<T, ?> havingField; // the GROUP BY field, the only one HAVING may use

    QueryParser(QueryEngineBase<?, T, ?, ?> engine, String text) {
        this.engine = engine;
        this.text = text;
        this.matcher = TOKEN.matcher(text);
        // Reads the first token so that parse starts on it.
        next();
    }

    <Q extends QueryBase<T, Q>> Q parse(Q query) {
        expect("SELECT");
        if (!accept("*")) {
            do {
                query.select(field());
            }
            while (accept(","));
        }
        expect("FROM");
        if (kind != 'w') {
            throw error("repository name expected");
        }
        query.from(token);
        next();
        if (accept("WHERE")) {
            query.where(or());
        }
        if (accept("GROUP")) {
            expect("BY");
            // Remembering the GROUP BY field makes not() check each field of the HAVING condition
            // against it.
            query.groupBy(havingField = field());
        }
        if (accept("HAVING")) {
            if (havingField == null) {
                throw error("HAVING without GROUP BY");
            }
            query.having(or());
        }
        // Cleared so that the HAVING check in not() applies only to HAVING. WHERE was already
        // parsed before it was set.
        havingField = null;
        if (accept("ORDER")) {
            expect("BY");
            IdxField<T, ?> field = field();
            if (accept("DESC")) {
                query.orderBy(field, Query.SortOrder.DESC);
            }
            else {
                accept("ASC");
                query.orderBy(field);
            }
        }
        if (accept("LIMIT")) {
            int count = count();
            // "LIMIT 5, 10" skips 5 and returns 10, while "LIMIT 10" returns 10 from the start.
            if (accept(",")) {
                query.limit(count, count());
            }
            else {
                query.limit(count);
            }
        }
        // Any token still left means the text has more than the grammar allows.
        if (kind != 0) {
            throw error("unexpected '" + token + "'");
        }
        return query;
    }

    private Predicate<T> or() {
        Predicate<T> p = and();
        while (accept("OR")) {
            p = p.or(and());
        }
        return p;
    }

    private Predicate<T> and() {
        Predicate<T> p = not();
        while (accept("AND")) {
            p = p.and(not());
        }
        return p;
    }

    private Predicate<T> not() {
        if (accept("NOT")) {
            // Recursion lets NOT stack: NOT NOT x is read as x negated twice.
            return not().negate();
        }
        if (accept("(")) {
            Predicate<T> p = or();
            expect(")");
            return p;
        }
        IdxField<T, ?> field = field();
        // Fields are compared by canonical name, so a with-TYPE and a without-TYPE name for the
        // same getter can still match.
        if (havingField != null && !havingField.getCanonicalName().equals(field.getCanonicalName())) {
            throw error("HAVING may only use the GROUP BY field");
        }
        if (kind != 'o' || !Comparison.OPERATORS.contains(token)) {
            throw error("comparison operator expected");
        }
        String op = token;
        next();
        return new Comparison<>(field, op, literal());
    }

    private IdxField<T, ?> field() {
        if (kind != 'w' || RESERVED.contains(token.toUpperCase(Locale.ROOT))) {
            throw error("field expected");
        }
        IdxField<T, ?> field = engine.getField(token);
        next();
        return field;
    }

    private Object literal() {
        Object value;
        if (kind == 'n') {
            try {
                // "3" and "-12" become Long, and "2.5" becomes Double. A value past the type's
                // range throws NumberFormatException, which is reported as out of range.
                value = token.indexOf('.') < 0 ? (Object) Long.valueOf(token) : (Object) Double.valueOf(token);
            }
            catch (NumberFormatException e) {
                throw error("number out of range");
            }
        }
        else if (kind == 's') {
            value = token;
        }
        else if (kind == 'w' && token.matches("(?i)true|false")) {
            value = Boolean.valueOf(token);
        }
        else if (kind == 'w' && token.equalsIgnoreCase("null")) {
            value = null;
        }
        else {
            throw error("literal expected");
        }
        next();
        return value;
    }

    private int count() {
        // Up to nine digits always fit in an int: at most 999999999, never negative.
        if (kind != 'n' || !token.matches("\\d{1,9}")) {
            throw error("count expected");
        }
        int n = Integer.parseInt(token);
        next();
        return n;
    }

    private boolean accept(String word) {
        // Words match without regard to case and operators must match exactly. Numbers and quoted
        // text never match, so a quoted 'FROM' is not a keyword.
        if (kind == 0 || !(kind == 'w' ? token.equalsIgnoreCase(word) : kind == 'o' && token.equals(word))) {
            return false;
        }
        next();
        return true;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw error("'" + word + "' expected");
        }
    }

    private void next() {
        start = end;
        // Trailing whitespace counts as the end of the text.
        if (text.substring(end).isBlank()) {
            kind = 0;
            token = null;
            return;
        }
        // lookingAt anchors the match at end, so any character that starts no token fails here.
        if (!matcher.region(end, text.length()).lookingAt()) {
            throw error("unexpected character");
        }
        end = matcher.end();
        int g = 1;
        while (matcher.group(g) == null) {
            g++;
        }
        // Moves the position past leading whitespace, so errors point at the token itself.
        start = matcher.start(g);
        kind = "nwso".charAt(g - 1);
        // The quotes are dropped and a doubled quote becomes one: 'it''s' gives it's.
        token = g == 3 ? matcher.group(3).replace("''", "'") : matcher.group(g);
    }

    private QueryParseException error(String message) {
        return new QueryParseException(message + " at position " + start + " of: " + text);
    }
}
