/*
 * Reads the Artifacts and Assets sheets of a workbook, opened read-only, into an inventory. Row 0
 * holds the attribute names, and each later row becomes one inventory row with every cell as
 * formatted text.
 */
package org.meltelin.core.inventory.processor.reader;

import java.io.*;
import java.util.List;

import org.apache.poi.ss.usermodel.*;
import org.meltelin.core.inventory.processor.model.*;

public class InventoryReader {

    public Inventory readInventory(File file) throws IOException {
        final Inventory inventory = new Inventory();
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            read(workbook.getSheet("Artifacts"), inventory.getArtifacts());
            read(workbook.getSheet("Assets"), inventory.getAssets());
        }
        return inventory;
    }

    private static void read(Sheet sheet, List<InventoryRow> rows) {
        final DataFormatter formatter = new DataFormatter();
        // A missing sheet yields no rows.
        for (int r = 1; sheet != null && r <= sheet.getLastRowNum(); r++) {
            final Row cells = sheet.getRow(r);
            final InventoryRow row = new InventoryRow();
            for (Cell cell : sheet.getRow(0)) row.set(formatter.formatCellValue(cell), formatter.formatCellValue(cells == null ? null : cells.getCell(cell.getColumnIndex())));
            // A sheet row that is absent or all blank produces an empty row and is skipped; a
            // blank cell leaves no attribute.
            if (!row.isEmpty()) rows.add(row);
        }
    }
}
