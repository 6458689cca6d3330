/*
 * Checks a user-edited menu draft before it is kept: the business, locality and address text, and
 * up to 500 item rows. Each row is turned from free text into a ValidRow with a two-decimal
 * BigDecimal price. validate stops at the first problem and reports one error code, while
 * rowErrors lists every problem in one row. normalizedPrice gives the canonical price string that
 * Scanner827Rules also compares. Text is whitespace-collapsed and trimmed before any length check,
 * so every limit applies to the normalized text.
 */
package it.velrofen.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Scanner827DraftValidator {
    /**
     * Length limits count the UTF-16 chars of the normalized text.
     */
    private static final int MAX_ROWS = 500;
    private static final int MAX_BUSINESS_LENGTH = 160;
    private static final int MAX_LOCALITY_LENGTH = 120;
    private static final int MAX_ADDRESS_LENGTH = 220;
    private static final int MAX_CATEGORY_LENGTH = 120;
    private static final int MAX_NAME_LENGTH = 180;
    private static final int MAX_VARIANT_LENGTH = 120;
    private static final int MAX_DESCRIPTION_LENGTH = 500;
    /**
     * Inclusive upper bound; any price above it is invalid.
     */
    private static final BigDecimal MAX_PRICE = new BigDecimal("999999.99");

    private Scanner827DraftValidator() {
    }

    /**
     * Raw row as typed or received; any field may be null, and the price is free text.
     */
    static final class InputRow {
        final String category;
        final String name;
        final String variant;
        final String price;
        final String description;
        final int page;
        final int confidence;

        InputRow(String category, String name, String variant, String price, String description, int page, int confidence) {
            this.category = category;
            this.name = name;
            this.variant = variant;
            this.price = price;
            this.description = description;
            this.page = page;
            this.confidence = confidence;
        }
    }

    /**
     * Row after normalization: text fields collapsed and trimmed, price scaled to two decimals,
     * page clamped to 0..6 and confidence clamped to 0..100.
     */
    static final class ValidRow {
        final String category;
        final String name;
        final String variant;
        final BigDecimal price;
        final String description;
        final int page;
        final int confidence;

        ValidRow(String category, String name, String variant, BigDecimal price,
                 String description, int page, int confidence) {
            this.category = category;
            this.name = name;
            this.variant = variant;
            this.price = price;
            this.description = description;
            this.page = page;
            this.confidence = confidence;
        }
    }

    static final class Result {
        final boolean valid;
        final String error;
        final List<ValidRow> rows;

        private Result(boolean valid, String error, List<ValidRow> rows) {
            this.valid = valid;
            this.error = error;
            this.rows = rows;
        }

        static Result error(String code) {
            // An error result carries an empty row list, never null.
            return new Result(false, code, Collections.<ValidRow>emptyList());
        }

        static Result ok(List<ValidRow> rows) {
            // Callers get a read-only view of the given list.
            return new Result(true, "", Collections.unmodifiableList(rows));
        }
    }

    /**
     * Checks run in a fixed order, so a draft with a blank business and too many rows reports
     * business_required. The address may be blank and is only limited in length.
     */
    static Result validate(String business, String locality, String address, List<InputRow> inputRows) {
        String cleanBusiness = normalize(business);
        String cleanLocality = normalize(locality);
        String cleanAddress = normalize(address);
        if (cleanBusiness.isEmpty()) return Result.error("business_required");
        if (cleanLocality.isEmpty()) return Result.error("locality_required");
        if (cleanBusiness.length() > MAX_BUSINESS_LENGTH) return Result.error("business_too_long");
        if (cleanLocality.length() > MAX_LOCALITY_LENGTH) return Result.error("locality_too_long");
        if (cleanAddress.length() > MAX_ADDRESS_LENGTH) return Result.error("address_too_long");
        if (inputRows == null || inputRows.isEmpty()) return Result.error("no_rows");
        if (inputRows.size() > MAX_ROWS) return Result.error("too_many_rows");

        List<ValidRow> validRows = new ArrayList<>();
        for (InputRow inputRow : inputRows) {
            // Null rows are skipped instead of failing, but they still count towards the 500-row
            // limit checked above.
            if (inputRow == null) continue;
            String category = normalize(inputRow.category);
            String name = normalize(inputRow.name);
            String variant = normalize(inputRow.variant);
            String description = normalize(inputRow.description);
            List<String> rowErrors = rowErrors(inputRow);
            // The first row with any problem fails the whole draft, using that row's first error
            // code.
            if (!rowErrors.isEmpty()) return Result.error(rowErrors.get(0));
            // The price is non-null here because rowErrors has just rejected any price that does
            // not parse; without that check, setScale would throw.
            BigDecimal price = parsePrice(inputRow.price);
            // Out-of-range page and confidence values are clamped rather than rejected, so page 9
            // becomes 6 and confidence -5 becomes 0.
            validRows.add(new ValidRow(
                category,
                name,
                variant,
                price.setScale(2, RoundingMode.HALF_UP),
                description,
                Math.max(0, Math.min(6, inputRow.page)),
                Math.max(0, Math.min(100, inputRow.confidence))
            ));
        }
        // A list made only of null rows ends here as no_rows.
        if (validRows.isEmpty()) return Result.error("no_rows");
        return Result.ok(validRows);
    }

    /**
     * Collects every problem in one row in a fixed order: name required, the four length limits,
     * then price. A null row yields no errors, and the returned list is read-only.
     */
    static List<String> rowErrors(InputRow row) {
        if (row == null) return Collections.emptyList();
        ArrayList<String> errors = new ArrayList<>();
        String name = normalize(row.name);
        if (name.isEmpty()) errors.add("row_name_required");
        if (normalize(row.category).length() > MAX_CATEGORY_LENGTH) errors.add("row_category_too_long");
        if (name.length() > MAX_NAME_LENGTH) errors.add("row_name_too_long");
        if (normalize(row.variant).length() > MAX_VARIANT_LENGTH) errors.add("row_variant_too_long");
        if (normalize(row.description).length() > MAX_DESCRIPTION_LENGTH) errors.add("row_description_too_long");
        if (normalizedPrice(row.price).isEmpty()) errors.add("row_price_invalid");
        return Collections.unmodifiableList(errors);
    }

    /**
     * Gives canonical price text with two decimals, or "" for anything missing, unparseable, zero
     * or above MAX_PRICE. For example, "12,5 €" becomes 12.50.
     */
    static String normalizedPrice(String rawPrice) {
        BigDecimal parsed = parsePrice(rawPrice);
        if (parsed == null || parsed.signum() <= 0 || parsed.compareTo(MAX_PRICE) > 0) return "";
        return parsed.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Accepts both decimal styles. When a comma and a dot both occur, the one further right is the
     * decimal separator and the other is dropped as a thousands mark, so "1.234,50" and "1,234.50"
     * both give 1234.50.
     */
    private static BigDecimal parsePrice(String rawPrice) {
        String text = rawPrice == null ? "" : rawPrice.trim();
        if (text.isEmpty()) return null;
        // Only these exact spellings are stripped; mixed case such as "Eur" stays and then fails
        // the pattern below.
        String value = text.replace("€", "").replace("EUR", "").replace("eur", "").trim();
        // Removes only ASCII spaces, such as those left between the digits and the currency.
        value = value.replace(" ", "");
        int comma = value.lastIndexOf(',');
        int dot = value.lastIndexOf('.');
        if (comma >= 0 && dot >= 0) {
            if (comma > dot) {
                value = value.replace(".", "").replace(',', '.');
            } else {
                value = value.replace(",", "");
            }
        } else if (comma >= 0) {
            // A lone comma becomes the decimal point, so "1,234" turns into 1.234 and is then
            // rejected for having three decimals.
            value = value.replace(',', '.');
        }
        // Only unsigned digits with at most two decimals pass, so a minus sign or a second
        // separator, as in "1.2.3", returns null.
        if (!value.matches("\\d+(?:\\.\\d{1,2})?")) return null;
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Collapses each run of whitespace to one space and trims; null becomes "".
     */
    private static String normalize(String value) {
        if (value == null) return "";
        return value.replaceAll("\\s+", " ").trim();
    }
}
