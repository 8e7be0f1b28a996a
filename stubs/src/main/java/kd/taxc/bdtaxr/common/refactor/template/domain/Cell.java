// Small working replacement for the tax-base module's template cell (position, span, text, style).
package kd.taxc.bdtaxr.common.refactor.template.domain;

import com.alibaba.fastjson.JSONObject;

public class Cell {
    private int row;
    private int rowCount = 1;
    private int col;
    private int colCount = 1;
    private String text;
    private JSONObject style;

    public Cell() {
    }

    public Cell(int row, int col, int rowCount, int colCount, String text, JSONObject style) {
        this.row = row;
        this.col = col;
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.text = text;
        this.style = style;
    }

    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }
    public int getRowCount() { return rowCount; }
    public void setRowCount(int rowCount) { this.rowCount = rowCount; }
    public int getCol() { return col; }
    public void setCol(int col) { this.col = col; }
    public int getColCount() { return colCount; }
    public void setColCount(int colCount) { this.colCount = colCount; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public JSONObject getStyle() { return style; }
    public void setStyle(JSONObject style) { this.style = style; }
}
