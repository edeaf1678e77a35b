package timesheet.backup;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An .xlsx workbook written cell by cell as text. Cells go to the sheet last added.
 */
public class ExcelWorkbook {
    private final XSSFWorkbook workbook = new XSSFWorkbook();
    private Sheet sheet;

    /**
     * A name that is taken already, or that Excel does not allow, is replaced by a generated one.
     */
    public void addSheet(String name) {
        String safeName = WorkbookUtil.createSafeSheetName(name);
        sheet = workbook.getSheet(safeName) == null ? workbook.createSheet(safeName) : workbook.createSheet();
    }

    public void writeCell(int row, int column, String text) {
        Row sheetRow = sheet.getRow(row);
        if (sheetRow == null) {
            sheetRow = sheet.createRow(row);
        }
        sheetRow.createCell(column).setCellValue(text);
    }

    public void save(OutputStream stream) throws IOException {
        workbook.write(stream);
    }
}
