/*
 * Turns a list of order rows, each a map from field name to value, into Excel or CSV file bytes. A
 * column map supplies both the key read from each row and the header text. Its insertion order is
 * the column order, so the two predefined maps fix the layout of the two export types. Both
 * generators pass every cell through formatValue, so times, decimals and nulls look the same in
 * either format. CSV output also quotes each field through escapeCsvField.
 */
package com.dravelor.knowsphere.pro.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.springframework.stereotype.Component;

@Component
public class ExportFileGenerator {

    private static final ZoneId SHANGHAI_ZONE = ZoneId.of("Asia/Shanghai");
    /**
     * The formatter carries the Asia/Shanghai zone because an Instant has no zone of its own, and
     * formatting year or hour fields from it would otherwise throw. Times are printed in that zone
     * whatever the server default is.
     */
    private static final DateTimeFormatter DATE_FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(SHANGHAI_ZONE);

    /**
     * Keys are row-map field names and values are header labels, filled once in the static block
     * below. A key that a row lacks gives an empty cell, because formatValue(null) returns "".
     */
    public static final LinkedHashMap<String, String> ORDER_COLUMNS = new LinkedHashMap<>();
    public static final LinkedHashMap<String, String> EXCHANGE_ORDER_COLUMNS = new LinkedHashMap<>();

    static {
        ORDER_COLUMNS.put("orderNo", "订单号");
        ORDER_COLUMNS.put("username", "用户名");
        ORDER_COLUMNS.put("productType", "商品类型");
        ORDER_COLUMNS.put("productTitle", "商品标题");
        ORDER_COLUMNS.put("amount", "订单金额");
        ORDER_COLUMNS.put("paidAmount", "实付金额");
        ORDER_COLUMNS.put("discountAmount", "优惠金额");
        ORDER_COLUMNS.put("couponName", "优惠券名称");
        ORDER_COLUMNS.put("pointsDeducted", "积分抵扣");
        ORDER_COLUMNS.put("paymentChannel", "支付渠道");
        ORDER_COLUMNS.put("paymentNo", "支付流水号");
        ORDER_COLUMNS.put("phase", "订单状态");
        ORDER_COLUMNS.put("createdAt", "创建时间");
        ORDER_COLUMNS.put("paidAt", "支付时间");
        ORDER_COLUMNS.put("completedAt", "完成时间");
        ORDER_COLUMNS.put("refundedAt", "退款时间");
        ORDER_COLUMNS.put("refundAmount", "退款金额");

        EXCHANGE_ORDER_COLUMNS.put("orderNo", "订单号");
        EXCHANGE_ORDER_COLUMNS.put("username", "用户名");
        EXCHANGE_ORDER_COLUMNS.put("productName", "商品名称");
        EXCHANGE_ORDER_COLUMNS.put("productDisplayName", "商品显示名称");
        EXCHANGE_ORDER_COLUMNS.put("productType", "商品类型");
        EXCHANGE_ORDER_COLUMNS.put("pointsSpent", "消耗积分");
        EXCHANGE_ORDER_COLUMNS.put("phase", "订单状态");
        EXCHANGE_ORDER_COLUMNS.put("recipientName", "收件人");
        EXCHANGE_ORDER_COLUMNS.put("phone", "电话");
        EXCHANGE_ORDER_COLUMNS.put("province", "省");
        EXCHANGE_ORDER_COLUMNS.put("city", "市");
        EXCHANGE_ORDER_COLUMNS.put("district", "区");
        EXCHANGE_ORDER_COLUMNS.put("address", "详细地址");
        EXCHANGE_ORDER_COLUMNS.put("shippingCompany", "快递公司");
        EXCHANGE_ORDER_COLUMNS.put("trackingNumber", "快递单号");
        EXCHANGE_ORDER_COLUMNS.put("createdAt", "创建时间");
        EXCHANGE_ORDER_COLUMNS.put("shippedAt", "发货时间");
        EXCHANGE_ORDER_COLUMNS.put("completedAt", "完成时间");
    }

    /**
     * Row 0 holds the bold headers, and the order at index i goes to row i+1. Column j takes the
     * row's value for the j-th key of columns. An empty list gives a sheet with only the header.
     * An IOException is rethrown unchecked.
     */
    public byte[] generateExcel(List<Map<String, Object>> orders, LinkedHashMap<String, String> columns) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // the workbook only writes its content when closed, so read the bytes afterwards
            try (Workbook workbook = new Workbook(out, "KnowSphere", "1.0")) {

                Worksheet sheet = workbook.newWorksheet("订单数据");

                // Keys and values come from the same LinkedHashMap, so index i of fieldNames
                // matches index i of headerNames.
                String[] fieldNames = columns.keySet().toArray(new String[0]);
                String[] headerNames = columns.values().toArray(new String[0]);

                for (int i = 0; i < headerNames.length; i++) {
                    sheet.value(0, i, headerNames[i]);
                    sheet.style(0, i).bold().set();
                }

                for (int rowIdx = 0; rowIdx < orders.size(); rowIdx++) {
                    Map<String, Object> order = orders.get(rowIdx);
                    int targetRow = rowIdx + 1;

                    for (int colIdx = 0; colIdx < fieldNames.length; colIdx++) {
                        Object value = order.get(fieldNames[colIdx]);
                        // Every cell is written as a formatted string, so numbers and dates are
                        // stored as text rather than as numeric or date cells.
                        sheet.value(targetRow, colIdx, formatValue(value));
                    }
                }
            }

            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("生成 Excel 文件失败", e);
        }
    }

    /**
     * Builds the whole file in memory: a header line, then one line per order, each ended by CRLF.
     * The UTF-8 bytes are then prefixed with the three-byte UTF-8 byte order mark, which lets
     * readers detect the encoding of the Chinese headers. The result is 3 + csvBytes.length bytes
     * long.
     */
    public byte[] generateCsv(List<Map<String, Object>> orders, LinkedHashMap<String, String> columns) {
        StringBuilder sb = new StringBuilder();
        String[] fieldNames = columns.keySet().toArray(new String[0]);
        String[] headerNames = columns.values().toArray(new String[0]);

        for (int i = 0; i < headerNames.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(escapeCsvField(headerNames[i]));
        }
        sb.append("\r\n");

        for (Map<String, Object> order : orders) {
            for (int i = 0; i < fieldNames.length; i++) {
                if (i > 0) sb.append(',');
                Object value = order.get(fieldNames[i]);
                sb.append(escapeCsvField(formatValue(value)));
            }
            sb.append("\r\n");
        }

        byte[] csvBytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] bom = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        byte[] result = new byte[bom.length + csvBytes.length];
        System.arraycopy(bom, 0, result, 0, bom.length);
        System.arraycopy(csvBytes, 0, result, bom.length, csvBytes.length);

        return result;
    }

    /**
     * Null becomes "", and an Instant becomes "yyyy-MM-dd HH:mm:ss" in Shanghai time. BigDecimal,
     * Double and Float get two decimals rounded half up: 12.345 gives "12.35" and 5 gives "5.00".
     * Any other type uses toString, so an Integer or Long prints with no decimals.
     */
    public String formatValue(Object value) {
        if (value == null) return "";
        if (value instanceof Instant instant) {
            return DATE_FORMATTER.format(instant);
        }
        if (value instanceof BigDecimal bd) {
            return bd.setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
        if (value instanceof Double d) {
            // valueOf goes through Double.toString, so 2.675 gives "2.68", whereas the exact
            // binary value 2.67499… would round to 2.67. NaN or an infinite value makes valueOf
            // throw NumberFormatException.
            return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
        if (value instanceof Float f) {
            // The float widens to double first, so 0.1f is seen as 0.10000000149011612, which
            // still rounds to "0.10".
            return BigDecimal.valueOf(f).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
        return value.toString();
    }

    /**
     * A field containing a comma, quote, CR or LF is wrapped in double quotes with inner quotes
     * doubled, so a"b,c becomes "a""b,c". A null or empty field becomes an empty field.
     */
    private String escapeCsvField(String field) {
        if (field == null || field.isEmpty()) {
            return "";
        }
        if (field.contains(",") || field.contains("\n") || field.contains("\r") || field.contains("\"")) {
            return "\"" + field.replace("\"", "\"\"") + "\"";
        }
        return field;
    }
}
