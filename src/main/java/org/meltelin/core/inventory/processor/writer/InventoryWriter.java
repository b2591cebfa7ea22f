/*
 * Writes an inventory as a workbook with Artifacts and Assets sheets, in the layout
 * InventoryReader expects. A file name ending in .xls gets the older binary format, and any other
 * name gets the XML-based format.
 */
package org.meltelin.core.inventory.processor.writer;

import java.io.*;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.meltelin.core.inventory.processor.model.*;

public class InventoryWriter {

    public void writeInventory(Inventory inventory, File file) throws IOException {
        try (Workbook workbook = file.getName().endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            write(workbook.createSheet("Artifacts"), inventory.getArtifacts());
            write(workbook.createSheet("Assets"), inventory.getAssets());
            workbook.write(out);
        }
    }

    private static void write(Sheet sheet, List<InventoryRow> rows) {
        // The header is the union of attribute names in first-seen order; rows {Id=a} and {Id=b,
        // Note=x} give Id, Note.
        final List<String> header = rows.stream().flatMap(row -> row.keySet().stream()).distinct().toList();
        for (int r = 0; r <= rows.size(); r++) {
            final Row sheetRow = sheet.createRow(r);
            for (int c = 0; c < header.size(); c++) {
                final String value = r == 0 ? header.get(c) : rows.get(r - 1).get(header.get(c));
                // A missing attribute gets no cell, which the reader treats as absent, so a round
                // trip gives equal rows.
                if (value != null) sheetRow.createCell(c).setCellValue(value);
            }
        }
    }
}
