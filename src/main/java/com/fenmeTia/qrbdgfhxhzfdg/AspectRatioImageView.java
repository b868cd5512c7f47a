/*
 * An ImageView that works out its measured size in two stages. First, it shrinks the space it is
 * offered so that it fits within a fraction of a chosen ancestor's size. Then it sets the free
 * dimension, or both dimensions, from the drawable's intrinsic aspect ratio. The constructor reads
 * the styled attributes once into final fields, and onMeasure reads them on every layout pass.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An extension of ImageView that can size itself to the aspect ratio
 * of its image in either or both dimensions. In addition, a max size 
 * can be determined using a reference view ID/ratios. 
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int referenceViewId;
    private final double heightRatio;
    private final double widthRatio;

	/**
     * @see android.view.View#View(Context, AttributeSet)
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @see android.view.View#View(Context, AttributeSet, int)
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        // Attributes are read by styleable index: 0 is the fit bitmask, 1 is the height ratio, 2
        // is the reference ancestor ID (-1 when absent) and 3 is the width ratio. Both ratios
        // default to 1.0.
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0: fit flags (1 = width, 2 = height)
        fitWidth = (array.getInt(0, 0) & 1) == 1;
        // A flags value of 3 sets both bits, so the image is scaled to fit inside both limits.
        fitHeight = (array.getInt(0, 0) & 2) == 2;
        referenceViewId = array.getResourceId(2, -1);
        widthRatio = array.getFloat(3, 1.0F);
        heightRatio = array.getFloat(1, 1.0F);
        array.recycle();
	}

	/**
	 * @see ImageView.onMeasure
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    double widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    double heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    int horizPadding = getPaddingLeft() + getPaddingRight();
	    int vertPadding = getPaddingTop() + getPaddingBottom();
        // The sizes now exclude padding, and padding is added back only after scaling.
        widthSize = (MeasureSpec.getSize(widthMeasureSpec) - horizPadding);
        heightSize = (MeasureSpec.getSize(heightMeasureSpec) - vertPadding);
        
        // Max size: optional reference view and width/height ratios
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
        	// The search starts at the direct parent and climbs until the ID matches or the parent
        	// is not a View.
        	View parent = this.getParent() instanceof View ? (View)this.getParent() : null;
        	while (parent != null)
            {
            	if (parent.getId() == referenceViewId)
            	{
            		ViewGroup.LayoutParams ps = parent.getLayoutParams(); 
            		if (ps != null)
            		{
            			// A positive fixed layout size is used first; otherwise the measured size
            			// is used, since MATCH_PARENT and WRAP_CONTENT are negative. Example: a
            			// width of 400, a ratio of 0.5 and padding of 20 give a cap of 180.
            			double width = (ps.width > 0 ? ps.width : parent.getMeasuredWidth()) * widthRatio - horizPadding;
            			double height = (ps.height > 0 ? ps.height : parent.getMeasuredHeight()) * heightRatio - vertPadding;         				
	            		// A cap only lowers the size, and a cap that is not positive is ignored.
	            		widthSize = width > 0 &&  widthSize > width ? width : widthSize;
	            		heightSize = height > 0 && heightSize > height ? height : heightSize;
            		}
            		// Only the nearest matching ancestor is used, even when it has no layout
            		// params.
            		break;
            	}
            	parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }
        
        // Size by the image's aspect ratio
		Drawable d = getDrawable();
		if (d != null)
		{
		    if (fitWidth && fitHeight)
		    {
		    	// Scale the image to fit within the current bounds 
		        double imgWidth = d.getIntrinsicWidth();
		        double imgHeight = d.getIntrinsicHeight();
		        if (imgWidth > 0 && imgHeight > 0)
		        {
			        // The smaller scale keeps the image inside both limits. Example: a 300x300
			        // content area and a 200x100 image give min(1.5, 3) = 1.5, so the content
			        // becomes 300x150. A spec size of 0 gives a ratio of 0, leaving only the
			        // padding.
			        double ratio = Math.min(Math.abs(widthSize / imgWidth), Math.abs(heightSize / imgHeight));
			        widthMode = MeasureSpec.EXACTLY;
			        heightMode = MeasureSpec.EXACTLY;
			        // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
			        widthSize = (int)(imgWidth * ratio + 0.5) + horizPadding; 
			        heightSize = (int)(imgHeight * ratio + 0.5) + vertPadding; 
			        super.onMeasure(
			        		MeasureSpec.makeMeasureSpec((int)widthSize, widthMode),
			        		MeasureSpec.makeMeasureSpec((int)heightSize, heightMode));
		        }
		        else
		        {
			        // Drawables without an intrinsic size report a non-positive value, so default
			        // measuring is used.
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
		    }
		    else if (fitWidth)
		    {
		    	// Height follows from width
		        double imgWidth = d.getIntrinsicWidth();
		        if (imgWidth > 0)
		        {
			        heightMode = MeasureSpec.EXACTLY;
			        // Example: a 300 content width and a 200x100 image give a height of 150 plus
			        // padding. The width spec is passed through unchanged.
			        heightSize = (int)(0.5 + widthSize * d.getIntrinsicHeight() / imgWidth) + vertPadding; 
				    super.onMeasure(
				    		widthMeasureSpec,
				    		MeasureSpec.makeMeasureSpec((int)heightSize, heightMode));
		        }
		        else
		        {
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
		    }
		    else if (fitHeight)
		    {
		    	// Width follows from height
		        
		        double imgHeight = d.getIntrinsicHeight();
		        if (imgHeight > 0)
		        {
			        widthMode = MeasureSpec.EXACTLY;
			        // This mirrors the fitWidth case, with the height spec passed through
			        // unchanged.
			        widthSize = (int)(0.5 + heightSize * d.getIntrinsicWidth() / imgHeight) + horizPadding; 
				    super.onMeasure(
				    		MeasureSpec.makeMeasureSpec((int)widthSize, widthMode),
				    		heightMeasureSpec);
		        }
		        else
		        {
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
		    }
		    else
		    {
			    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
		}
		else
		{
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
