/*
 * Draws several value series as filled line graphs on a black background, with optional horizontal
 * grid lines. Values are in grid units: x is the sample index from 0 to gridDimensionX (default
 * 20), and y runs from 0 to gridDimensionY (default 100). toScreenX and toScreenY map these to
 * pixels, with 0 at the bottom. Callers register a stroke/fill paint pair per series with
 * addSeries, then push one value per series with each addValues call. Series i is drawn with pair
 * i. Each series keeps at most gridDimensionX + 1 points, dropping the oldest first.
 */
package jalnemex.wearsysteminfo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public class GraphView extends View {

   /**
    * The outer index is the series. The number of series is fixed by the first addValues call and
    * checked on every later one.
    */
   private List<List<Float>> series = new LinkedList<List<Float>>();
   private Path path = new Path();
   private Path strokePath = new Path();
   private int lineSlope;
   private int lineYintercept;
   private int gridDimensionX;
   private int gridDimensionY;
   private int gridLineCount = 0;
   private List<Paint> strokePaints = new LinkedList<Paint>();
   private List<Paint> fillPaints = new LinkedList<Paint>();
   private Paint gridPaint = null;
   
   public GraphView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      resetDefaults();
   }
   
   public GraphView(Context context, AttributeSet attrs) {
      super(context, attrs);
      resetDefaults();
   }
   
   public GraphView(Context context) {
      super(context);
      resetDefaults();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // Hintergrund schwarz setzen
      canvas.drawColor(Color.BLACK);

      // Grid-Linien
      if (gridLineCount > 0) {
         // With 10 lines and a y range of 100, lines are drawn at y = 0, 10, ..., 90. The first
         // lies on the bottom edge, and no line is drawn at the top value.
         float step = (float) getGridDimensionY() / gridLineCount;
         for (int line = 0; line < gridLineCount; line++) {
            canvas.drawLine(toScreenX(0), toScreenY(step * line),
                  toScreenX(getGridDimensionX()), toScreenY(step * line),
                  gridPaint);
         }
      }

      for (int s = 0; s < series.size(); s++) {
         // A series with no matching paint pair is skipped, not drawn with some other pair.
         if (strokePaints.size() < s + 1 || fillPaints.size() < s + 1) continue;
         Paint strokePaint = strokePaints.get(s);
         Paint fillPaint = fillPaints.get(s);
         List<Float> series = this.series.get(s);
         
         // A single point can't form a line or an area, so drawing starts once a series holds two
         // values.
         if (series.size() < 2) continue;

         // Pfade vorbereiten
         path.rewind();
         // path is closed down to y=0 and filled. strokePath stays open and is stroked as the
         // outline.
         path.moveTo(toScreenX(0), toScreenY(series.get(0)));
         strokePath.rewind();
         strokePath.moveTo(toScreenX(0), toScreenY(series.get(0)));
         for (int i = 1; i < series.size(); i++) {
            path.lineTo(toScreenX(i), toScreenY(series.get(i)));
            strokePath.lineTo(toScreenX(i), toScreenY(series.get(i)));
         }
         // Zur Fläche schließen
         path.lineTo(toScreenX(series.size() - 1), toScreenY(0));
         path.lineTo(toScreenX(0), toScreenY(0));
         path.lineTo(toScreenX(0), toScreenY(series.get(0)));

         canvas.drawPath(path, fillPaint);
         canvas.drawPath(strokePath, strokePaint);
      }
   }

   /**
    * With a range of 20 and a width of 320 px, x = 10 maps to 160. The last of 21 points, x = 20,
    * lands on the right edge.
    */
   private float toScreenX(float x) {
      return x / getGridDimensionX() * getWidth();
   }
   
   private float toScreenY(float y) {
      double height = getHeight();
      // The y axis is flipped. With height 200 and a range of 100, y = 25 maps to 150, y = 0 to
      // the bottom edge (200) and y = 100 to the top (0).
      return (float) (y / getGridDimensionY() * -height + height);
   }

   /**
    * Resets only the four scale settings. Stored series, paints and grid lines are kept.
    */
   public void resetDefaults() {
      setLineSlope(1);
      setLineYintercept(0);
      setGridDimensionX(20);
      setGridDimensionY(100);
   }

   public void addSeries(int stroke, int fill) {
      Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      strokePaint.setStyle(Style.STROKE);
      strokePaint.setStrokeWidth(2);
      strokePaint.setColor(stroke);
      strokePaints.add(strokePaint);

      Paint fillPaint = new Paint();
      fillPaint.setStyle(Style.FILL);
      fillPaint.setColor(fill);
      fillPaints.add(fillPaint);
   }
   
   /**
    * The first call must pass at least one value. With none, no lists are created and
    * series.get(0) below throws.
    */
   public void addValues(float... values) {

      if (series.size() > 0 && series.size() != values.length) {
         throw new IllegalArgumentException(String.format("Es wurden %d Werte übergeben, aber %d Werte erwartet.", values.length, series.size()));
      }

      // Falls erster addValues-Aufruf: Erstelle benötigte leere Listen
      if (series.size() == 0) {
         for (float v : values) {
            series.add(new LinkedList<Float>());
         }
      }

      // Füge Werte hinzu
      for (int i = 0; i < values.length; i++) {
         series.get(i).add(values[i]);
      }

      // Überflüssige Werte entfernen
      if (series.get(0).size()-1 > getGridDimensionX()) {
         for (List<Float> series : this.series) {
            series.remove(0);
         }
      }
   }
   
   public void setGridLines(int gridLineCount, int color) {
      this.gridLineCount = gridLineCount;
      // A count of 0 clears the paint. onDraw then skips grid lines because it checks the count
      // first.
      if (gridLineCount == 0) {
         this.gridPaint = null;
      } else {
         gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
         gridPaint.setStyle(Style.STROKE);
         gridPaint.setStrokeWidth(1);
         gridPaint.setColor(color);
      }
   }

   @SuppressWarnings("javadoc")
   public int getGridDimensionX() {
      return gridDimensionX;
   }

   @SuppressWarnings("javadoc")
   public int getGridDimensionY() {
      return gridDimensionY;
   }

   @SuppressWarnings("javadoc")
   public int getLineSlope() {
      return lineSlope;
   }

   @SuppressWarnings("javadoc")
   public int getLineYintercept() {
      return lineYintercept;
   }

   @SuppressWarnings("javadoc")
   public void setGridDimensionX(int gridDimensionX) {
      this.gridDimensionX = gridDimensionX;
   }

   @SuppressWarnings("javadoc")
   public void setGridDimensionY(int gridDimensionY) {
      this.gridDimensionY = gridDimensionY;
   }

   @SuppressWarnings("javadoc")
   public void setLineSlope(int lineSlope) {
      this.lineSlope = lineSlope;
   }

   @SuppressWarnings("javadoc")
   public void setLineYintercept(int lineYintercept) {
      this.lineYintercept = lineYintercept;
   }
}
