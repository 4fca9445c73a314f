/*
 * Splits source text into tokens one call at a time; the caller's goal chooses between JSX text,
 * JSX tag, regular-expression and ordinary scanning at the current offset. Whitespace, comments,
 * line terminators and hashbangs come back as tokens too. A stack of template frames tracks nested
 * template literals, recording whether scanning is inside literal text or inside a ${}
 * substitution and how many braces that substitution has opened. Malformed input yields ERROR
 * tokens and adds diagnostics instead of throwing. checkpoint and restore capture and rewind the
 * offset, template stack and diagnostics so the caller can backtrack.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.Diagnostic;
import com.weldaza.transpiler.internal.source.SourceText;
import com.weldaza.transpiler.syntax.SourceRange;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class SourceLexer implements TokenReader {
    /**
     * When this many template literals are open, the lexer gives up on the rest of the input
     * instead of pushing another frame.
     */
    private static final int MAX_TEMPLATE_DEPTH = 256;
    private static final Set<String> KEYWORDS = Set.of(
            "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do",
            "else", "enum", "export", "extends", "false", "finally", "for", "function", "if", "import",
            "in", "instanceof", "new", "null", "return", "super", "switch", "this", "throw", "true",
            "try", "typeof", "var", "void", "while", "with", "let", "static", "yield", "await", "async",
            "implements", "interface", "package", "private", "protected", "public", "type", "declare",
            "namespace", "module", "abstract", "readonly", "override", "as", "satisfies", "keyof",
            "infer", "is", "asserts", "of", "from", "get", "set", "any", "unknown", "never", "number",
            "string", "boolean", "bigint", "symbol", "object", "undefined");
    /**
     * The first entry that matches at the offset wins, so longer operators must come before their
     * prefixes; for example ">>>=" is tried before ">>>", ">>=" and ">".
     */
    private static final List<String> OPERATORS = List.of(">>>=", "===", "!==", "**=", "&&=", "||=",
            "??=", "<<=", ">>=", ">>>", "...", "=>", "==", "!=", "<=", ">=", "++", "--", "**", "&&",
            "||", "??", "?.", "<<", ">>", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "{", "}", "(",
            ")", "[", "]", ";", ",", ".", ":", "?", "+", "-", "*", "/", "%", "<", ">", "=", "!", "~",
            "&", "|", "^", "@", "#");

    private final String name;
    private final SourceText source;
    /**
     * Raw input used for scanning, while source wraps the same string for line and column lookup
     * and token slicing.
     */
    private final String text;
    /**
     * The head of the deque is the innermost open template literal.
     */
    private final ArrayDeque<TemplateFrame> templates = new ArrayDeque<>();
    private final List<Diagnostic> diagnostics = new ArrayList<>();
    private int offset;

    public SourceLexer(String sourceName, String source) {
        this.name = Objects.requireNonNull(sourceName);
        this.source = new SourceText(source);
        this.text = source;
    }

    @Override
    public List<Diagnostic> diagnostics() {
        return List.copyOf(diagnostics);
    }

    @Override
    public Checkpoint checkpoint() {
        // Frames are copied into immutable FrameState values because TemplateFrame is mutated
        // while scanning; diagnostics() also returns a copy, so later scanning cannot alter the
        // snapshot.
        return new Position(this, offset, templates.stream().map(frame -> new FrameState(frame.text, frame.braces)).toList(), diagnostics());
    }

    @Override
    public void restore(Checkpoint checkpoint) {
        // Only checkpoints made by this instance are accepted, since offsets and frames refer to
        // this text alone.
        if (!(checkpoint instanceof Position position) || position.owner() != this) {
            throw new IllegalArgumentException("Checkpoint belongs to another token reader");
        }
        offset = position.offset();
        templates.clear();
        // The stream walks the deque from head to tail and addLast keeps that order, so the
        // innermost frame ends up back at the head.
        for (FrameState state : position.frames()) {
            TemplateFrame frame = new TemplateFrame();
            frame.text = state.text();
            frame.braces = state.braces();
            templates.addLast(frame);
        }
        diagnostics.clear();
        diagnostics.addAll(position.diagnostics());
    }

    @Override
    public Token next(Goal goal) {
        Objects.requireNonNull(goal);
        int start = offset;
        // At end of input, open templates are reported once and the stack is cleared, so later EOF
        // calls return EOF without reporting again.
        if (offset == text.length()) {
            if (!templates.isEmpty()) {
                templates.clear();
                report(start, "Unterminated template literal");
            }
            return token(TokenKind.EOF, start);
        }
        if (goal == Goal.JSX_TEXT) {
            return jsxText();
        }
        // Quoted attribute values in a tag are scanned without escape handling.
        if (goal == Goal.JSX_TAG && (at('\'') || at('"'))) {
            return jsxString();
        }
        // After a backtick or a substitution's closing brace, the innermost frame is in text mode,
        // and template text takes priority over every other kind of scanning except in a JSX tag.
        if (goal != Goal.JSX_TAG && !templates.isEmpty() && templates.peek().text) {
            return templateText();
        }

        int cp = text.codePointAt(offset);
        // A "\r\n" pair forms one LINE_TERMINATOR token.
        if (lineTerminator(cp)) {
            offset++;
            if (cp == '\r' && at('\n')) {
                offset++;
            }
            return token(TokenKind.LINE_TERMINATOR, start);
        }
        if (space(cp)) {
            do {
                offset += Character.charCount(text.codePointAt(offset));
            } while (offset < text.length() && space(text.codePointAt(offset)));
            return token(TokenKind.WHITESPACE, start);
        }
        // A hashbang is recognised only at the very start of the input.
        if (start == 0 && starts("#!")) {
            while (offset < text.length() && !lineTerminator(text.codePointAt(offset))) {
                offset++;
            }
            return token(TokenKind.HASHBANG, start);
        }
        if (starts("//")) {
            offset += 2;
            while (offset < text.length() && !lineTerminator(text.codePointAt(offset))) {
                offset++;
            }
            return token(TokenKind.COMMENT, start);
        }
        if (starts("/*")) {
            offset += 2;
            // An unterminated block comment consumes everything up to the end of the input before
            // reporting.
            while (offset < text.length() && !starts("*/")) {
                offset++;
            }
            if (offset == text.length()) {
                return error(start, "Unterminated block comment");
            }
            offset += 2;
            return token(TokenKind.COMMENT, start);
        }
        if (cp == '\'' || cp == '"') {
            return string();
        }
        // The new frame starts in text mode, so the next call scans the template's text.
        if (cp == '`') {
            offset++;
            if (templates.size() >= MAX_TEMPLATE_DEPTH) {
                // Jumping to the end stops further scanning, and because the stack is cleared the
                // following call returns EOF without another report.
                templates.clear();
                offset = text.length();
                return error(start, "Template nesting limit exceeded");
            }
            templates.push(new TemplateFrame());
            return token(TokenKind.TEMPLATE, start);
        }
        // Braces are counted so that a '}' closing a block or object literal is not mistaken for
        // the end of the substitution. In `${ {a:1} }` the inner '{' raises braces to 1, the first
        // '}' lowers it to 0, and the next '}' switches back to text. Counted braces still fall
        // through to be returned as punctuation.
        if (!templates.isEmpty()) {
            if (cp == '{') {
                templates.peek().braces++;
            }
            if (cp == '}') {
                if (templates.peek().braces == 0) {
                    offset++;
                    templates.peek().text = true;
                    return token(TokenKind.TEMPLATE, start);
                }
                templates.peek().braces--;
            }
        }
        // Tag names may contain hyphens and are never checked against keywords, so "data-id" is a
        // single IDENTIFIER.
        if (goal == Goal.JSX_TAG && identifierStart(cp)) {
            offset += Character.charCount(cp);
            while (offset < text.length() && (identifierPart(text.codePointAt(offset)) || at('-'))) {
                offset += Character.charCount(text.codePointAt(offset));
            }
            return token(TokenKind.IDENTIFIER, start);
        }
        if (identifierStart(cp) || cp == '\\') {
            return identifier();
        }
        // ".5" starts a number, while a '.' not followed by a digit is left to the operator scan.
        if (digit(cp) || (cp == '.' && offset + 1 < text.length() && digit(text.charAt(offset + 1)))) {
            return number();
        }
        // A '/' is read as a regular expression only when the caller asks for it; otherwise it is
        // scanned as division or a division assignment.
        if (cp == '/' && goal == Goal.REGULAR_EXPRESSION) {
            return regularExpression();
        }
        for (String operator : OPERATORS) {
            // "?." followed by a digit is skipped so that "a?.5:b" scans as "?" followed by the
            // number ".5".
            if ((operator.equals("?.") && offset + 2 < text.length() && digit(text.charAt(offset + 2)))
                    || !starts(operator)) {
                continue;
            }
            offset += operator.length();
            return token(TokenKind.PUNCTUATION, start);
        }
        // An unknown character consumes one whole code point, so every call advances.
        offset += Character.charCount(cp);
        return error(start, "Unexpected character U+" + Integer.toHexString(cp).toUpperCase(Locale.ROOT));
    }

    /**
     * Scans JSX child text up to '<' or '{', which are returned alone as punctuation. A '{' is
     * also counted as a brace in the open template substitution, so its matching '}' does not end
     * that substitution. A '}' or '>' inside the text ends the token as an error with that
     * character consumed.
     */
    private Token jsxText() {
        int start = offset;
        if (at('<') || at('{')) {
            if (at('{') && !templates.isEmpty()) {
                templates.peek().braces++;
            }
            offset++;
            return token(TokenKind.PUNCTUATION, start);
        }
        while (offset < text.length() && !at('<') && !at('{')) {
            if (at('}') || at('>')) {
                offset++;
                return error(start, "Escape '}' and '>' in JSX text");
            }
            offset++;
        }
        return token(TokenKind.STRING, start);
    }

    /**
     * Attribute strings have no escapes and may span lines; only the matching quote ends them.
     */
    private Token jsxString() {
        int start = offset;
        char quote = text.charAt(offset++);
        while (offset < text.length() && text.charAt(offset) != quote) {
            offset++;
        }
        if (offset == text.length()) {
            return error(start, "Unterminated JSX attribute");
        }
        offset++;
        return token(TokenKind.STRING, start);
    }

    /**
     * Produces one of three TEMPLATE tokens: the closing backtick, which pops the frame; "${",
     * which switches the frame to substitution mode with braces at 0; or a run of raw text up to
     * either of those. A backslash skips the following character, so \` and \${ remain text, and a
     * backslash before "\r\n" skips both characters.
     */
    private Token templateText() {
        int start = offset;
        if (at('`')) {
            offset++;
            templates.pop();
            return token(TokenKind.TEMPLATE, start);
        }
        if (starts("${")) {
            offset += 2;
            templates.peek().text = false;
            return token(TokenKind.TEMPLATE, start);
        }
        while (offset < text.length() && !at('`') && !starts("${")) {
            if (at('\\')) {
                offset++;
                if (offset < text.length()) {
                    char escaped = text.charAt(offset++);
                    if (escaped == '\r' && at('\n')) {
                        offset++;
                    }
                }
            } else {
                offset += Character.charCount(text.codePointAt(offset));
            }
        }
        return token(TokenKind.TEMPLATE, start);
    }

    private Token string() {
        int start = offset;
        char quote = text.charAt(offset++);
        while (offset < text.length()) {
            char c = text.charAt(offset);
            if (c == quote) {
                offset++;
                return token(TokenKind.STRING, start);
            }
            if (c == '\r' || c == '\n') {
                return error(start, "Unterminated string literal");
            }
            if (c != '\\') {
                offset += Character.charCount(text.codePointAt(offset));
                continue;
            }
            offset++;
            // A backslash at the end of the input falls through to the unterminated error below.
            if (offset == text.length()) {
                break;
            }
            char escaped = text.charAt(offset++);
            if (escaped == '\r' && at('\n')) {
                offset++;
                continue;
            }
            if (escaped == 'x') {
                if (!hexDigits(2)) {
                    return error(start, "Invalid hexadecimal string escape");
                }
                continue;
            }
            if (escaped == 'u' && unicodeValue() < 0) {
                return error(start, "Invalid Unicode string escape");
            }
        }
        return error(start, "Unterminated string literal");
    }

    private Token identifier() {
        int start = offset;
        StringBuilder decoded = new StringBuilder();
        boolean first = true;
        while (offset < text.length()) {
            int cp = text.codePointAt(offset);
            if (cp == '\\') {
                offset++;
                if (!at('u')) {
                    return error(start, "Identifiers only permit Unicode escapes");
                }
                offset++;
                cp = unicodeValue();
                if (cp < 0 || (first ? !identifierStart(cp) : !identifierPart(cp))) {
                    return error(start, "Invalid escaped identifier character");
                }
            } else if (!(first ? identifierStart(cp) : identifierPart(cp))) {
                break;
            } else {
                offset += Character.charCount(cp);
            }
            decoded.appendCodePoint(cp);
            first = false;
        }
        return token(KEYWORDS.contains(decoded.toString()) ? TokenKind.KEYWORD : TokenKind.IDENTIFIER, start);
    }

    /**
     * Expects the offset just past the 'u'. It reads either a braced form with at least one hex
     * digit and a value up to 0x10FFFF, or exactly four hex digits. It returns -1 on failure and
     * leaves the offset wherever reading stopped.
     */
    private int unicodeValue() {
        int value = 0;
        if (at('{')) {
            offset++;
            int count = 0;
            while (offset < text.length() && hex(text.charAt(offset)) >= 0) {
                int digit = hex(text.charAt(offset++));
                // Accumulation stops once the value passes 0x10FFFF, so a long run of digits
                // cannot overflow an int; for example "{110000}" exceeds the limit and the check
                // below returns -1.
                if (value <= 0x10FFFF) {
                    value = value * 16 + digit;
                }
                count++;
            }
            if (!at('}') || count == 0 || value > 0x10FFFF) {
                return -1;
            }
            offset++;
            return value;
        }
        for (int i = 0; i < 4; i++) {
            if (offset == text.length() || hex(text.charAt(offset)) < 0) {
                return -1;
            }
            value = value * 16 + hex(text.charAt(offset++));
        }
        return value;
    }

    private boolean hexDigits(int count) {
        for (int i = 0; i < count; i++) {
            if (offset == text.length() || hex(text.charAt(offset)) < 0) {
                return false;
            }
            offset++;
        }
        return true;
    }

    /**
     * Failures are collected in valid while scanning continues, so a malformed literal becomes one
     * ERROR token covering all of it rather than several tokens.
     */
    private Token number() {
        int start = offset;
        boolean valid = true;
        boolean fractional = false;
        boolean exponent = false;
        boolean prefixed = false;
        if (starts("0x") || starts("0X") || starts("0o") || starts("0O") || starts("0b") || starts("0B")) {
            char prefix = Character.toLowerCase(text.charAt(offset + 1));
            int radix = prefix == 'x' ? 16 : prefix == 'o' ? 8 : 2;
            offset += 2;
            valid = digits(radix);
            prefixed = true;
        } else {
            // A literal starting with '.', such as ".5", has no integer part to read.
            if (!at('.')) {
                valid = digits(10);
            }
            if (at('.')) {
                fractional = true;
                offset++;
                // "1." is valid without fraction digits, but "1._5" is passed to digits, which
                // rejects the leading underscore.
                if (offset < text.length() && (digit(text.charAt(offset)) || at('_'))) {
                    valid &= digits(10);
                }
            }
            if (at('e') || at('E')) {
                exponent = true;
                offset++;
                if (at('+') || at('-')) {
                    offset++;
                }
                valid &= digits(10);
            }
        }
        boolean bigint = at('n');
        if (bigint) {
            offset++;
            // A BigInt cannot have a fraction or exponent, so "1.5n" and "1e3n" are invalid.
            valid &= !fractional && !exponent;
        }
        // Rules for a leading zero: "0_1", "01n" and "01_2" are rejected, while "01" on its own
        // passes.
        if (!prefixed && offset - start > 1 && text.charAt(start) == '0') {
            char second = text.charAt(start + 1);
            if (second == '_' || (bigint && digit(second)) || (digit(second) && text.substring(start, offset).indexOf('_') >= 0)) {
                valid = false;
            }
        }
        // A number directly followed by an identifier character, digit or backslash is invalid.
        // The trailing characters are absorbed so the error covers "3in" as a whole; in "0b12",
        // digits(2) stops at '2', which triggers this branch.
        if (offset < text.length() && (identifierStart(text.codePointAt(offset)) || digit(text.charAt(offset)) || at('\\'))) {
            valid = false;
            while (offset < text.length() && (identifierPart(text.codePointAt(offset)) || at('\\'))) {
                offset += Character.charCount(text.codePointAt(offset));
            }
        }
        return valid ? token(bigint ? TokenKind.BIGINT : TokenKind.NUMBER, start) : error(start, "Invalid numeric literal");
    }

    /**
     * Consumes digits below the radix along with underscores. It succeeds only with at least one
     * digit and every underscore placed between two digits: "1_000" passes, while "1__0" and "1_"
     * fail. Octal stops at '8' because hex maps it to 8, which is not below the radix.
     */
    private boolean digits(int radix) {
        boolean any = false;
        boolean previousDigit = false;
        boolean valid = true;
        while (offset < text.length()) {
            int value = hex(text.charAt(offset));
            if (value >= 0 && value < radix) {
                any = true;
                previousDigit = true;
                offset++;
            } else if (at('_')) {
                valid &= previousDigit;
                previousDigit = false;
                offset++;
            } else {
                break;
            }
        }
        return any && previousDigit && valid;
    }

    /**
     * Scans from the opening '/' to the next '/' outside a character class. A line terminator, or
     * a backslash at the end or before a line terminator, makes the literal unterminated.
     */
    private Token regularExpression() {
        int start = offset++;
        boolean characterClass = false;
        boolean closed = false;
        while (offset < text.length()) {
            char c = text.charAt(offset);
            if (lineTerminator(c)) {
                break;
            }
            offset++;
            if (c == '\\') {
                if (offset == text.length() || lineTerminator(text.charAt(offset))) {
                    break;
                }
                // Skipping the escaped code point keeps "\/" and "\]" from closing the literal or
                // the class.
                offset += Character.charCount(text.codePointAt(offset));
            } else if (c == '[') {
                characterClass = true;
            } else if (c == ']') {
                characterClass = false;
            } else if (c == '/' && !characterClass) {
                closed = true;
                break;
            }
        }
        if (!closed) {
            return error(start, "Unterminated regular expression literal");
        }
        StringBuilder flags = new StringBuilder();
        boolean valid = true;
        while (offset < text.length() && identifierPart(text.codePointAt(offset))) {
            int cp = text.codePointAt(offset);
            // Each flag must be one of "dgimsuvy" and may appear only once; the check below also
            // rejects "u" and "v" together.
            if (cp > 127 || "dgimsuvy".indexOf(cp) < 0 || flags.indexOf(Character.toString(cp)) >= 0) {
                valid = false;
            }
            flags.appendCodePoint(cp);
            offset += Character.charCount(cp);
        }
        if (flags.indexOf("u") >= 0 && flags.indexOf("v") >= 0) {
            valid = false;
        }
        return valid ? token(TokenKind.REGULAR_EXPRESSION, start) : error(start, "Invalid regular expression flags");
    }

    /**
     * The range runs from start to the current offset, and the line and column are those of start.
     */
    private Token token(TokenKind kind, int start) {
        SourceRange range = new SourceRange(start, offset);
        SourceText.Location location = source.location(start);
        return new Token(kind, range, source.slice(range), location.line(), location.column());
    }

    /**
     * The ERROR token still covers the consumed text, so the caller sees progress even on bad
     * input.
     */
    private Token error(int start, String message) {
        report(start, message);
        return token(TokenKind.ERROR, start);
    }

    private void report(int start, String message) {
        SourceText.Location location = source.location(start);
        diagnostics.add(new Diagnostic(name, location.line(), location.column(), "TS_LEXER", message));
    }

    private boolean at(char c) {
        return offset < text.length() && text.charAt(offset) == c;
    }

    private boolean starts(String value) {
        return text.startsWith(value, offset);
    }

    private static boolean digit(int c) {
        return c >= '0' && c <= '9';
    }

    private static int hex(int c) {
        if (digit(c)) {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    private static boolean identifierStart(int cp) {
        return cp == '$' || cp == '_' || Character.isUnicodeIdentifierStart(cp);
    }

    private static boolean identifierPart(int cp) {
        // ZWNJ and ZWJ are allowed after the first character, and characters Java treats as
        // ignorable are excluded.
        return identifierStart(cp) || cp == 0x200C || cp == 0x200D || Character.isUnicodeIdentifierPart(cp)
                && !Character.isIdentifierIgnorable(cp);
    }

    private static boolean lineTerminator(int cp) {
        return cp == '\r' || cp == '\n' || cp == 0x2028 || cp == 0x2029;
    }

    private static boolean space(int cp) {
        // Whitespace is tab, vertical tab, form feed, BOM, or any Unicode space separator; line
        // terminators are handled separately.
        return cp == '\t' || cp == 0x0B || cp == 0x0C || cp == 0xFEFF
                || Character.getType(cp) == Character.SPACE_SEPARATOR;
    }

    private record FrameState(boolean text, int braces) {
    }

    private record Position(SourceLexer owner, int offset, List<FrameState> frames, List<Diagnostic> diagnostics)
            implements Checkpoint {
    }

    /**
     * text is true while literal template text is being scanned; braces counts the unmatched '{'
     * in the current substitution.
     */
    private static final class TemplateFrame {
        boolean text = true;
        int braces;
    }
}
