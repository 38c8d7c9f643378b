/*
 * Loads images from the app's assets and returns them as ARGB_8888 bitmaps. Files with the svgpb
 * extension are parsed into a ProtoSVGRoot tree and rendered. open sizes the bitmap from the root
 * frame and sets a translate and scale on a Canvas. drawSvg then walks the elements recursively,
 * using applyGeneralParams for opacity and transforms, buildPath for geometry and createPaint for
 * paints. Gradient fills are looked up by id through findElementByID, which searches from the
 * root. Other files are decoded with BitmapFactory and copied into a new bitmap, and close
 * recycles a result.
 */
package com.selnerex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.selnerex.Svg.ProtoAffineTransformMatrix;
import com.selnerex.Svg.ProtoColor;
import com.selnerex.Svg.ProtoCurve;
import com.selnerex.Svg.ProtoPoint;
import com.selnerex.Svg.ProtoSVGElement;
import com.selnerex.Svg.ProtoSVGElementGradient;
import com.selnerex.Svg.ProtoSVGElementPath;
import com.selnerex.Svg.ProtoSVGGeneralParams;
import com.selnerex.Svg.ProtoSVGPaint;
import com.selnerex.Svg.ProtoSVGRoot;

import java.io.InputStream;

public class ImageManager
{
    private AssetManager assetManager;
    /**
     * Multiplied into scaleForVector for svgpb files only, so raster assets keep their decoded
     * pixel size.
     */
    private float screenScale;

    public ImageManager(AssetManager assetManager, float screenScale)
    {
        this.assetManager = assetManager;
        this.screenScale = screenScale;
    }

    /**
     * Searches the top-level children in order, depth first, and returns the first element whose
     * gradient id equals refId, or null. Nothing is cached, so every gradient fill reference scans
     * the tree again.
     */
    private ProtoSVGElement findElementByID(ProtoSVGRoot root, String refId)
    {
        for(int i=0;i<root.getParams().getChildsCount();i++)
        {
            ProtoSVGElement element = findElementByID(root, root.getParams().getChilds(i), refId);
            if(element != null)
                return element;
        }
        return null;
    }

    /**
     * Only elements that carry a gradient can match. Defs children are searched before group
     * children, so when an id appears more than once, a match under defs wins.
     */
    private ProtoSVGElement findElementByID(ProtoSVGRoot root, ProtoSVGElement object, String refId)
    {
        if(object.hasGradient() && object.getGradient().getParams().hasId() && object.getGradient().getParams().getId().equals(refId))
            return object;

        for(int i=0;i<object.getDefs().getChildsCount();i++)
        {
            ProtoSVGElement element = findElementByID(root, object.getDefs().getChilds(i), refId);
            if(element != null)
                return element;
        }
        for(int i=0;i<object.getGroup().getChildsCount();i++)
        {
            ProtoSVGElement element = findElementByID(root, object.getGroup().getChilds(i), refId);
            if(element != null)
                return element;
        }
        return null;
    }

    /**
     * Each shape field that is present adds to the same Path, so an element with both points and a
     * rect yields both outlines in one path.
     */
    Path buildPath(ProtoSVGElementPath path)
    {
        Path rv = new Path();

        if(path.getPointsCount() != 0)
            for(int i=0;i<path.getPointsCount();i++)
            {
                ProtoSVGElementPath.PathPoint point = path.getPoints(i);
                // One PathPoint may set several commands, and they are applied in a fixed order:
                // move, line, curve, then close.
                if(point.hasMoveTo())
                {
                    rv.moveTo(point.getMoveTo().getX(), point.getMoveTo().getY());
                }
                if(point.hasLineTo())
                {
                    rv.lineTo(point.getLineTo().getX(), point.getLineTo().getY());
                }
                if(point.hasCurveTo())
                {
                    ProtoCurve c = point.getCurveTo();
                    rv.cubicTo(c.getCp1X(), c.getCp1Y(), c.getCp2X(), c.getCp2Y(), c.getX(), c.getY());
                }
                // The close flag has to be both present and true; a present false adds nothing.
                if(point.hasClosePath() && point.getClosePath())
                {
                    rv.close();
                }
            }

        if(path.hasR())
        {
            rv.addCircle(path.getCx(), path.getCy(), path.getR(), Path.Direction.CCW);
        }
        // Only cx and cy are checked here. The oval's bounds come from the centre plus and minus
        // the radii, for example cx 10, cy 5, rx 4, ry 2 gives the rect (6, 3, 14, 7).
        if(path.hasCx() && path.hasCy())
        {
            RectF rect = new RectF(path.getCx() - path.getRx(), path.getCy() - path.getRy(), path.getCx() + path.getRx(), path.getCy() + path.getRy());
            rv.addOval(rect, Path.Direction.CCW);
        }
        if(path.hasRect())
        {
                // Converts x, y, width and height into left, top, right and bottom, for example x
                // 2, y 3, w 10, h 4 gives (2, 3, 12, 7).
                RectF rect = new RectF(path.getRect().getX(), path.getRect().getY(), path.getRect().getX() + path.getRect().getW(), path.getRect().getY() + path.getRect().getH());
                rv.addRect(rect, Path.Direction.CCW);
        }

        return rv;
    }

    /**
     * Entry point for rendering: each top-level child is drawn with the starting alpha and tint.
     */
    private void drawSvg(ProtoSVGRoot root, Canvas bmcanvas, int alpha, int tintColor)
    {
        for(int i=0;i<root.getParams().getChildsCount();i++)
            drawSvg(root, root.getParams().getChilds(i), bmcanvas, alpha, tintColor);
    }

    /**
     * A tintColor of -1 means no tint; since -1 is also opaque white, white cannot be requested as
     * a tint. With SRC_IN, each drawn pixel takes the tint colour and keeps the coverage of the
     * shape or gradient.
     */
    Paint createPaint(int tintColor)
    {
        Paint paint = new Paint();
        if(tintColor != -1)
        {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            paint.setColorFilter(filter);
        }
        paint.setAntiAlias(true);
        paint.setDither(true);

        return paint;
    }

    /**
     * Returns the alpha scaled by opacity, truncated to an int, for example 255 times 0.5 gives
     * 127. The transform is concatenated onto the canvas and stays there, so the caller has to
     * save the canvas first and restore it afterwards.
     */
    int applyGeneralParams(ProtoSVGGeneralParams params, int alpha, Canvas canvas)
    {
        if(params.hasOpacity())
            alpha *= params.getOpacity();

        if(params.hasTransform())
        {
            Matrix m = new Matrix();
            ProtoAffineTransformMatrix t = params.getTransform();
            // Android matrices are row-major, so this maps x' = a·x + c·y + tx and y' = b·x + d·y
            // + ty.
            m.setValues(new float[]{t.getA(), t.getC(), t.getTx(), t.getB(), t.getD(), t.getTy(), 0, 0, 1});
            canvas.concat(m);
        }
        return alpha;
    }

    /**
     * The save at the start and the restore at the end limit every transform applied here to this
     * element and its children. alpha and the canvas are updated in sequence, so a group or defs
     * on the same element inherits the path's opacity and transform, and defs also inherits the
     * group's.
     */
    private void drawSvg(ProtoSVGRoot root, ProtoSVGElement object, Canvas canvas, int alpha, int tintColor)
    {
        canvas.save();
        if(object.hasPath())
        {
            ProtoSVGGeneralParams params = object.getPath().getParams();

            alpha = applyGeneralParams(params, alpha, canvas);


            Path path = buildPath(object.getPath());
            // With no fill, the shape is drawn black at the current alpha. A fill marked paintOff
            // draws nothing.
            if(params.hasFill())
            {
                ProtoSVGPaint fill = params.getFill();
                if(!fill.getPaintOff())
                {
                    if(fill.hasColor())
                    {
                        Paint paint = createPaint(tintColor);
                        paint.setARGB(alpha, fill.getColor().getR(), fill.getColor().getG(), fill.getColor().getB());
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(path, paint);
                    }
                    else if(fill.hasRefId())
                    {
                        ProtoSVGElement element = findElementByID(root, fill.getRefId());
                        if(element != null && element.hasGradient())
                        {
                            ProtoSVGElementGradient fillGradient = element.getGradient();
                            boolean needRestoreAfterGradient = false;
                            // The gradient transform is concatenated onto the canvas, so it moves
                            // the path geometry as well as the shader. The matching restore below
                            // undoes it before the stroke is drawn.
                            if(fillGradient.hasGradientTransform())
                            {
                                canvas.save();

                                ProtoAffineTransformMatrix t = fillGradient.getGradientTransform();
                                Matrix m = new Matrix();
                                m.setValues(new float[]{t.getA(), t.getC(), t.getTx(), t.getB(), t.getD(), t.getTy(), 0, 0, 1});
                                canvas.concat(m);

                                needRestoreAfterGradient = true;
                            }

                            // Gradient colours take their alpha only from the stops, scaled from
                            // 0–1 to 0–255 and truncated (0.5 gives 127), not from the accumulated
                            // element alpha.
                            int stopsCount = fillGradient.getStopsCount();
                            int colors[] = new int[stopsCount];
                            float pos[] = new float[stopsCount];
                            for(int i=0;i<stopsCount;i++)
                            {
                                ProtoSVGElementGradient.GradientStop stop = fillGradient.getStops(i);
                                ProtoColor color = stop.getColor();
                                pos[i] = stop.getOffset();
                                if(stop.hasAlpha())
                                    colors[i] = Color.argb((int)(stop.getAlpha() * 255), color.getR(), color.getG(), color.getB());
                                else
                                    colors[i] = Color.rgb(color.getR(), color.getG(), color.getB());
                            }

                            // A linear gradient is chosen when both end points exist, otherwise a
                            // radial one when a centre and radius exist. If neither applies,
                            // nothing is filled. CLAMP extends the end colours beyond the first
                            // and last stops.
                            if(fillGradient.hasStartPoint() && fillGradient.hasEndPoint())
                            {
                                ProtoPoint s = fillGradient.getStartPoint();
                                ProtoPoint e = fillGradient.getEndPoint();
                                LinearGradient gradient = new LinearGradient(s.getX(), s.getY(), e.getX(), e.getY(), colors, pos, Shader.TileMode.CLAMP);
                                Paint paint = createPaint(tintColor);
                                paint.setShader(gradient);
                                paint.setStyle(Paint.Style.FILL);
                                canvas.drawPath(path, paint);
                            }

                            else if(fillGradient.hasCenter() && fillGradient.hasR())
                            {
                                if(fillGradient.hasFocusPoint())
                                {

                                }
                                ProtoPoint c = fillGradient.getCenter();
                                RadialGradient gradient = new RadialGradient(c.getX(), c.getY(), fillGradient.getR(), colors, pos, Shader.TileMode.CLAMP);
                                Paint paint = createPaint(tintColor);
                                paint.setShader(gradient);
                                paint.setStyle(Paint.Style.FILL);
                                canvas.drawPath(path, paint);
                            }

                            if(needRestoreAfterGradient)
                                canvas.restore();
                        }


                    }
                    else
                    {
                        // A fill that has neither a colour nor a reference id falls back to black
                        // at the current alpha.
                        Paint paint = createPaint(tintColor);
                        paint.setARGB(alpha, 0, 0, 0);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(path, paint);
                    }
                }
            }
            else
            {
                Paint paint = createPaint(tintColor);
                paint.setARGB(alpha, 0, 0, 0);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
            }
            // A stroke is drawn only with a plain colour, so referenced paints are not stroked.
            // Its width is in element units and is scaled by the canvas transform.
            if(params.hasStroke())
            {
                ProtoSVGPaint stroke = params.getStroke();
                if(!stroke.getPaintOff() && stroke.hasColor())
                {
                    Paint paint = createPaint(tintColor);
                    paint.setARGB(alpha, stroke.getColor().getR(), stroke.getColor().getG(), stroke.getColor().getB());
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(stroke.getStrokeWidth());
                    canvas.drawPath(path, paint);
                }
            }
        }

        if(object.hasGroup())
        {
            ProtoSVGGeneralParams group = object.getGroup();
            alpha = applyGeneralParams(group, alpha, canvas);

            for(int i=0;i<group.getChildsCount();i++)
                drawSvg(root, group.getChilds(i), canvas, alpha, tintColor);
        }

        if(object.hasDefs())
        {
            ProtoSVGGeneralParams group = object.getDefs();
            alpha = applyGeneralParams(group, alpha, canvas);

            for(int i=0;i<group.getChildsCount();i++)
                drawSvg(root, group.getChilds(i), canvas, alpha, tintColor);
        }
        canvas.restore();
    }

    /**
     * Returns the rendered or decoded bitmap, or null on any failure; the caller owns the result
     * and releases it with close.
     */
    public Bitmap open(String path, float scaleForVector, int tintColor)
    {
        Bitmap rv;

        // The extension comparison ignores case, so a name like ICON.SVGPB also goes down the
        // vector path.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        if(ext.equalsIgnoreCase("svgpb"))
        {
            // For example, a requested scale of 2 on a screen scale of 1.5 renders at 3 pixels per
            // unit.
            scaleForVector *= screenScale;

            try
            {
                InputStream stream = assetManager.open(path);
                ProtoSVGRoot root;
                try
                {
                    root = ProtoSVGRoot.parseFrom(stream);
                }
                finally
                {
                    stream.close();
                }

                // Dimensions are rounded up, for example a frame width of 24.3 at scale 3 gives
                // 72.9, which becomes 73 pixels.
                rv = Bitmap.createBitmap((int) Math.ceil(root.getFrame().getW() * scaleForVector), (int) Math.ceil(root.getFrame().getH() * scaleForVector), Bitmap.Config.ARGB_8888);
                Canvas bmcanvas = new Canvas(rv);
                bmcanvas.drawARGB(0, 255, 255, 255);
                // The translate is set before the scale, so the bounds offset is in pixels and the
                // bounds origin lands at the bitmap's top-left. For example, bounds x 4 at scale 3
                // shifts the drawing 12 pixels left.
                bmcanvas.translate(-root.getBounds().getX() * scaleForVector, -root.getBounds().getY() * scaleForVector);
                bmcanvas.scale(scaleForVector, scaleForVector);

                // Drawing starts fully opaque; element opacities only reduce alpha from here.
                drawSvg(root, bmcanvas, 255, tintColor);

                return rv;
            }
            catch (Exception e)
            {
                // After logging, control falls through to the final return null.
                Log.v("ImageManager", "svgpb loading failed:" + e.getMessage());
                e.printStackTrace();
            }
        }
        else
            try
            {
                // Raster assets ignore both scaleForVector and tintColor.
                InputStream stream = assetManager.open(path);
                Bitmap bmp = BitmapFactory.decodeStream(stream);
                stream.close();
                int width, height;
                width  = bmp.getWidth();
                height = bmp.getHeight();
                // The pixels are copied into a new ARGB_8888 bitmap, so the result has that config
                // whatever format was decoded, and the decoded bitmap is then recycled. If
                // decoding returns null, the exception from getWidth is caught and null is
                // returned.
                int[] pixels = new int[width * height];
                bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                bmp.recycle();
                rv = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                return rv;
            }
            catch (Exception e)
            {
            }

        return null;
    }

    /**
     * Once recycled, the bitmap must not be drawn or read again.
     */
    void close(Bitmap bmp)
    {
        bmp.recycle();
    }
}
