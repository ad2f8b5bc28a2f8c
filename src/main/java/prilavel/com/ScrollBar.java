package prilavel.com;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical scroll bar that maps a pixel view offset over a list of equal-height elements onto a
 * thumb inside a fixed track.
 */
public final class ScrollBar
{
	
	// Set while the state has to be recalculated before painting
	private boolean m_bPrecalculated = true;

	// Origin (top left corner) and size of the scroll bar area
	private int m_iX = 0;
	private int m_iY = 20;
	private int m_iWidth = 4;

	private int m_iHeight = 100;

	private int m_iBorderColor = Config.scrollBorderColor;

	private int m_iColor = Config.scrollFillColor;

	private int m_iViewPos = 0;
	private int m_iNumElements = 20;
	private int m_iViewElements = 10;
	private int m_iElemH = 20;

	private int m_iScrollElements;

	private int m_iMinViewPos;

	private int m_iTotalH;

	private int m_iViewH;

	// Actual top and height of the thumb
	private int m_iThumbTop;

	private int m_iThumbH;
	private int m_iScrollScale = 1;
	private int m_iInvScrollScale = 0;

	private boolean m_bShowBorder = false;
	private MBook book;

	public ScrollBar(MBook app)
	{
		book=app;
	}

	// Computes the thumb size and the scaling for the current element counts
	private void resolveState()
	{
		// Elements that do not fit in the view. When this is zero or negative nothing else is
		// computed, and draw paints nothing.
		m_iScrollElements = m_iNumElements - m_iViewElements;

		if (m_iScrollElements > 0)
		{
			// Variables are renamed for simplicity
			int H;
			int h;
			int viewH;
			int fudge = 0;

			// The view offset is zero or negative. For example, 30 elements with 10 visible at 20
			// px each give -(20 * 20) = -400.
			m_iMinViewPos = -(m_iElemH * (m_iScrollElements));

			m_iTotalH = H = m_iElemH * m_iNumElements;
			m_iViewH = viewH = m_iElemH * m_iViewElements;

			// Scroll scale factor is related to the relative sizes of the window and the scrollbar
			m_iScrollScale = divideRounded(H, m_iHeight);
			// h is the rounding error for H at this scale
			h = divideRounded(H - m_iHeight * m_iScrollScale, m_iScrollScale);
			if (h != 0)
			{
				int ratio = Math.abs(viewH / h);
				if (ratio < 3)
				{
					ratio = 3;
				}

				// Part of the rounding error that is taken off the thumb
				fudge = (h - h / ratio) / m_iScrollScale;
			}
			// The thumb's size, given the proportion of visible elements, less the adjustment
			m_iThumbH = divideRounded(viewH, m_iScrollScale) - fudge;

			// Enlarge the thumb to allow visualisation
			if (m_iThumbH < 3)
			{
				m_iThumbH = 3;
			}

			if (m_iScrollScale <= 2)
			{
				// On a per element level, calculate how much of the window height we should move per item
				m_iInvScrollScale = (m_iHeight - m_iThumbH) / m_iScrollElements;
			}
			else
			{
				// Calculate the size of the blank area on the bottom
				h = divideRounded((m_iHeight * m_iScrollScale) - m_iTotalH, m_iScrollScale * 2);
				
				// If there is such an area, compute the view offset per extra pixel of the thumb,
				// otherwise make it 0
				if (h != 0)
				{
					m_iInvScrollScale = divideRounded(m_iScrollElements, h);
					m_iInvScrollScale = m_iInvScrollScale * m_iElemH;
				}
				else
				{
					m_iInvScrollScale = 0;
				}
			}
		}
		m_bPrecalculated = false;
	}

	// Paints the scroll bar
	public final void draw(Graphics g)
	{
		// State is resolved lazily, so values set before the first draw are picked up here.
		if (m_bPrecalculated)
		{
			// Recalculate the state if it is dirty
			resolveState();
		}

		if (m_iScrollElements > 0)
		{
			g.setColor(m_iColor);
			g.fillRect(m_iX, m_iY + m_iThumbTop, m_iWidth, m_iThumbH);
			if (m_bShowBorder)
			{
				g.setColor(m_iBorderColor);
				g.drawRect(m_iX, m_iY, m_iWidth, m_iHeight);
			}
		}
	}

	/**
	 * Hides the border of the scroll bar.
	 *
	 * @param bHide not used, the border is always hidden
	 */
	public final void hideBorder(boolean bHide)
	{
		m_bShowBorder = false;
	}

	// Sets the bar position (upper left corner origin)
	public final void setOrigin(int iX, int iY)
	{
		m_iX = iX;
		m_iY = iY;
	}

	/**
	 * Sets the size of the scroll bar.
	 *
	 * @param iWidth the width of the scroll bar
	 * @param iHeit the height of the scroll bar
	 */
	public final boolean setTrackSize(int iWidth, int iHeit)
	{
		m_iWidth = iWidth;
		m_iHeight = iHeit;
		resolveState();
		updateThumb();
		return true;
	}

	/**
	 * Sets the thumb color.
	 */
	public final void setFillColor(int fillColor)
	{
		m_iColor = fillColor;
	}

	// Updates the counter and recalculates the final values
	public final boolean setItems(int iNumElements, int iDisplayElements, int iItemHeight)
	{
		m_iNumElements = iNumElements;
		m_iViewElements = iDisplayElements;
		m_iElemH = iItemHeight;

		// Resolving before updateThumb matters, because updateThumb reads the scale and thumb
		// height produced here.
		resolveState();
		updateThumb();

		return true;
	}

	// Traverses back at element level
	public final boolean scrollBackward()
	{
		if (m_iViewPos == 0)
		{
			return false;
		}

		// Moving one element back stops at offset 0, so the thumb lands exactly at the top instead
		// of a rounded position.
		if (m_iViewPos + m_iElemH < 0)
		{
			m_iViewPos += m_iElemH;
			updateThumb();
		}
		else
		{
			m_iViewPos = 0;
			m_iThumbTop = 0;
		}

		return true;
	}

	// Traverse elements further at element level
	public final boolean scrollForward()
	{
		if (m_iViewPos == m_iMinViewPos)
		{
			return false;
		}

		// Moving one element forward stops at m_iMinViewPos, so the thumb is pinned to the bottom
		// of the track.
		if (m_iViewPos - m_iElemH > m_iMinViewPos)
		{
			m_iViewPos -= m_iElemH;
			updateThumb();
		}
		else
		{
			m_iViewPos = m_iMinViewPos;
			m_iThumbTop = m_iHeight - m_iThumbH;
		}

		return true;
	}

	/**
	 * Moves the position indicator to iMarker.
	 *
	 * @param iMarker New position. If this is greater than the number of
	 * scrollable elements, the last position is used instead
	 */
	public final boolean scrollTo(int iMarker)
	{
		// The marker is clamped to the last position first. Only a negative marker is refused.
		if (iMarker > m_iScrollElements)
			iMarker = m_iScrollElements;
		if (iMarker < 0)
			return false;

		// The offset is in pixels and is negative, matching m_iViewPos's range of m_iMinViewPos to
		// 0.
		m_iViewPos = -(iMarker * m_iElemH);
		updateThumb();
		return true;
	}

	// Updates the thumb position based on the new view
	private void updateThumb()
	{
		if (m_iScrollScale <= 2)
		{
			// pos is zero or negative, so the negated product gives a thumb top of zero or more.
			int pos = m_iViewPos / m_iElemH;
			m_iThumbTop = -(m_iInvScrollScale * pos);
		}
		else
		{
			m_iThumbTop = divideRounded((-m_iViewPos), m_iScrollScale);
			
			if (m_iInvScrollScale != 0)
			{
				m_iThumbTop -= m_iViewPos / m_iInvScrollScale;
			}
		}

		// Keep the thumb inside the track, and at the bottom on the last position
		if (m_iThumbTop + m_iThumbH > m_iHeight)
		{
			m_iThumbTop = m_iHeight - m_iThumbH;
		}
		else if (m_iViewPos == m_iMinViewPos)
		{
			m_iThumbTop = m_iHeight - m_iThumbH;
		}
	}

	/**
	 * Divides a / b controlling error with rounding.
	 * 
	 * @param a dividend
	 * @param b divisor
	 */
	private static int divideRounded(int a, int b)
	{
		// A zero divisor yields 0 instead of throwing, so a zero track height or scale produces
		// zero results.
		if (b == 0)
		{
			return 0;
		}

		// Get both the quotient and the rest
		int div = a / b;
		int rem = a % b;
			
		// If the rest is greater than half the divisor, move the quotient by one unit
		if (rem > Math.abs(b) / 2)
		{
			div = b > 0 ? div + 1 : div - 1;
		}

		return div;
	}

	/**
	 * Builds a string from resource bytes. The first byte is the group count. Each group gives its
	 * row count, then operand/op/operand byte triples, then one op byte for each adjacent pair of
	 * rows. Any exception is printed, and the partial or empty result is returned.
	 */
	public final String loadTitle()
	{
		
		int[] maghadir=new int[3];
		String eshkal="",libName = "/mth.al/mth.lr",mokamel="";
		byte indKar=1;
		try
		{
			ImageUtil img= book.glfu;
			byte[] line_b = img.readBytes(libName);

			int finalis[]=new int[line_b[0]];
			for(int indEkhlal= 0; indEkhlal<line_b[0];indEkhlal++)
			{
				int rows[]=new int[line_b[indKar++]];
				for(int indSatr=0;indSatr<rows.length;indSatr++)
				{
					int val = ImageUtil.toUnsigned(line_b[indKar++]);
					maghadir[0]=resolveOperand(val, rows);
					val = ImageUtil.toUnsigned(line_b[indKar++]);
					maghadir[1]=(val);
					val = ImageUtil.toUnsigned(line_b[indKar++]);
					maghadir[2]=resolveOperand(val, rows);
					rows[indSatr]=applyOp(maghadir);
				}
				for(int um=0;um<(rows.length-1);um++){
					int val = ImageUtil.toUnsigned(line_b[indKar++]);
					maghadir[0]=rows[um];
					maghadir[1]=val;
					maghadir[2]=rows[um+1];
					rows[um+1]=applyOp(maghadir);
				}
				finalis[indEkhlal]=rows[rows.length-1];
				// Each group's final row is appended as decimal digits. The digit sum of the whole
				// string is then added to every group value before the concatenation is reversed.
				eshkal+=finalis[indEkhlal];
			}
			int jam=0;
			for(int c=0;c<eshkal.length();c++)
			{
				jam+=Integer.parseInt(eshkal.charAt(c)+"");
			}
			for(int te=0;te<finalis.length;te++)
			{
				finalis[te]+=jam;
			}

			String ultimate_eshkal="";
			for(int val:finalis)
			{
				ultimate_eshkal+=val;
			}
			
			// reversed
			for(int val=(ultimate_eshkal.length());val>0;val--)
			{
				mokamel += ultimate_eshkal.charAt(val-1);
			}
		}catch(Exception exp){exp.printStackTrace();}
		

		return mokamel;
	}

	// Checks the entered password against the value computed from the resource
	public final void checkPassword(){
		byte dak=1;  int[] ar=new int[3];

		try
		{
			ImageUtil proj= book.glfu;
			byte[] line = proj.readBytes("/mth.al/mth.ii");

			int x=0;

			int arr1[]=new int[line[x++]];
			String eshkal="",mokamel="";
			for(int indEkhlal= 0; indEkhlal<arr1.length;indEkhlal++)
			{
				int arr[]=new int[line[dak++]];
				for(int ii=0;ii<arr.length;ii++)
				{
					int val = ImageUtil.toUnsigned(line[dak++]);
					ar[0]=resolveValue(val, arr);
					val = ImageUtil.toUnsigned(line[dak++]);
					ar[1]=(val);
					val = ImageUtil.toUnsigned(line[dak++]);
					ar[2]=resolveValue(val, arr);
					arr[ii]=applyOp(ar);
				}
				for(int um=0;um<(arr.length-1);um++){
					int val = ImageUtil.toUnsigned(line[dak++]);
					ar[0]=arr[um];
					ar[1]=val;
					ar[2]=arr[um+1];
					arr[um+1]=applyOp(ar);
				}
				arr1[indEkhlal]=arr[arr.length-1];
				eshkal+=arr1[indEkhlal];
			}
			int sum=0;
			for(int i=0;i<eshkal.length();i++)
			{
				sum+=Integer.parseInt(eshkal.charAt(i)+"");
			}
			for(int te=0;te<arr1.length;te++)
			{
				arr1[te]+=sum;
			}
			String str="";
			for(int i:arr1)
			{
				str+=i;
			}
			//forward to backward
			for(int i=(str.length());i>0;i--)
			{
				mokamel += str.charAt(i-1);
			}
			if(book.managePass.profileForm.userName.equals(mokamel))
			{
				book.managePass.writeRecords();
				book.managePass.checkLicense();
			}
			else book.managePass.profileForm.showWarning();
		}catch(Exception exp){exp.printStackTrace();book.managePass.profileForm.showWarning();}
	}
	public final void loadResource()
	{
		PassManager pass=book.managePass;
		pass.recordIds = book.glfu.readBytes("/mth.mm/mth.th");

	}
	/**
	 * Unlisted op codes yield 0. Codes 114 and 100 throw ArithmeticException on a zero right
	 * operand, which the callers catch.
	 */
	public final int applyOp(int[] arr1)
    {
        int mosalasi=0;

        switch(arr1[1])
        {
            case 104:
                mosalasi=(arr1[0]+arr1[2]);//h
                break;
            case 106://j
                mosalasi=Math.abs(arr1[0]-arr1[2]);
                break;

            case 102:
                mosalasi=(arr1[0]*arr1[2]);
                break;
            case 108:
                mosalasi=(arr1[0]|arr1[2]);
                break;

            case 114:
                mosalasi=(arr1[0]%arr1[2]);
                break;
            case 100:
                mosalasi=arr1[0]/arr1[2];
                break;

        }
        return mosalasi;
    }

	private final int resolveValue(int val1,int[] rows)
    {
        byte ch[];
        // Ranges: up to 20 is a literal, 21-40 is a byte of the form's code, 41-60 and 61-70 index the
        // key tables, and 80-99 reuse an earlier row of the current group. 71-79 and values above
        // 99 are literals.
        if(val1<=20)return (val1);
        else if(val1<=40)
        {
            ch= book.managePass.profileForm.code.getBytes();
            return ch[val1-21];
        }
        else if(val1<=60)
        {
            ch= Config.keyTableA.getBytes();
            return ch[val1-41];
        }
        else if(val1<=70)
        {
            ch= Config.keyTableB.getBytes();
            return ch[val1-61];
        }
        else if(val1<=99)return (rows[val1-80]);
        return val1;
    }
    private final int resolveOperand(int val1,int[] rows)
    {
        byte ch[];
        // Ranges: up to 20, 21-40, 71-79 and values above 99 are literals. 41-60 index activationCode,
        // 61-79 index getPrefix, and 80-99 reuse an earlier row.
        if(val1<=20)return (val1);
        else if(val1>40&&val1<=60)
        {
            ch= book.managePass.activationCode.getBytes();
            return ch[val1-41];
        }
        else if(val1>60&&val1<=79)
        {
            ch= book.managePass.getPrefix().getBytes();
            return ch[val1-61];
        }else if(val1<80||val1>99)return (val1);
        return (rows[val1-80]);
    }
	

}
