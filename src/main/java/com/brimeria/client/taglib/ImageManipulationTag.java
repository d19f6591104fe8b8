package com.brimeria.client.taglib;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.jsp.JspException;

/**
 *  Implementation of image manipulation tag. Works out the URL parameters to pass to a binary property
 *  and writes them out, appended to the url attribute if one is set. Generates a URL fragment that can
 *  be appended to an image URL as a binary property. The tag body is skipped.
 */
public class ImageManipulationTag extends MaeTagSupport
{
  /**
   * @jsp:attribute required="false"
   *
   * Set the uniform scale to use when scaling the image.
   */
  public void setUniformScale( String uniformScale ) throws JspException
  {
    try
    {
      m_uniformScale = Double.parseDouble(uniformScale);
      if (m_uniformScale < 0)
      {
        //TODO: Throw correct exception.
        throw MaeUtils.createJspTagException(pageContext, "invalidScaleFactor");
      }
      // Uniform scaling clears the other two modes, and getParameters prefers it. It therefore
      // overrides axis or size attributes whether they are set before or after it.
      m_scaleImageUniformly = true;
      m_scaleImageByAxis = false;
      m_scaleImageToNewSize = false;
    }
    catch (JspException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidDecimal_value", uniformScale ) ;
    }
  }

  /**
   * Get the uniform scale that the image manipulation applies.
   */
  public String getUniformScale()
  {
    if (m_scaleImageUniformly)
    {
      return String.valueOf(m_uniformScale);
    }
    return null;
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the X-axis scale to be used for scaling the image.
   */
  public void setScaleXAxis( String xAxisScale) throws JspException
  {
    try
    {
      // When uniform scaling is already set, the value is neither parsed nor checked, yet the axis
      // flag is still raised. Uniform still wins when parameters are built.
      if (!m_scaleImageUniformly) // If scaling uniformly then ignore this setting
      {
        m_xScale = Double.parseDouble(xAxisScale);
        if (m_xScale < 0)
        {
          // TODO: Throw correct exception.
          throw MaeUtils.createJspTagException(pageContext, "invalidScaleFactor");
        }
      }
      // The other axis keeps its default of 1.0 if it is never set.
      m_scaleImageByAxis = true;
      m_scaleImageToNewSize = false;
    }
    catch (JspException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidDecimal_value", xAxisScale ) ;
    }
  }

  /**
   * Get the X-axis scale factor that the image manipulation applies.
   */
  public String getScaleXAxis()
  {
    if (m_scaleImageByAxis)
    {
      return String.valueOf(m_xScale);
    }
    return null;
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the Y-axis scale to be used for scaling the image.
   */
  public void setScaleYAxis( String yAxisScale) throws JspException
  {
    try
    {
      if (!m_scaleImageUniformly) // If scaling uniformly then ignore this setting
      {
        m_yScale = Double.parseDouble(yAxisScale);
        if (m_yScale < 0)
        {
          // TODO: Throw correct exception.
          throw MaeUtils.createJspTagException(pageContext,"invalidScaleFactor");
        }
      }
      m_scaleImageByAxis = true;
      m_scaleImageToNewSize = false;
    }
    catch (JspException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidDecimal_value", yAxisScale ) ;
    }
  }

  /**
   * Get the Y-axis scale factor that the image manipulation applies.
   */
  public String getScaleYAxis()
  {
    if (m_scaleImageByAxis)
    {
      return String.valueOf(m_yScale);
    }
    return null;
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the Y-axis size to be used for resizing the image.
   */
  public void setResizeYAxis( String yAxisSize) throws JspException
  {
    try
    {
      // The size is only read when neither scaling mode is set, but the resize flag is raised
      // either way.
      if (!m_scaleImageUniformly && !m_scaleImageByAxis) // If scaling by axis or uniformly then ignore this setting
      {
        m_ySize = Integer.parseInt(yAxisSize);
        if (m_ySize < 0)
        {
          // TODO: Throw correct exception.
          throw MaeUtils.createJspTagException(pageContext,"invalidScaleSize");
        }
      }
      m_scaleImageToNewSize = true;
    }
    catch (JspException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidInteger_value", yAxisSize ) ;
    }
  }

  /**
   * Get the Y-axis size that the image manipulation uses for resizing.
   */
  public String getResizeYAxis()
  {
    if (m_scaleImageToNewSize)
    {
      return String.valueOf(m_ySize);
    }
    return null;
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the x-axis size to be used for resizing the image.
   */
  public void setResizeXAxis( String xAxisSize) throws JspException
  {
    try
    {
      // The size is only read when neither scaling mode is set, but the resize flag is raised
      // either way.
      if (!m_scaleImageUniformly && !m_scaleImageByAxis) // If scaling by axis or uniformly then ignore this setting
      {
        m_xSize = Integer.parseInt(xAxisSize);
        if (m_xSize < 0)
        {
          // TODO: Throw correct exception.
          throw MaeUtils.createJspTagException(pageContext,"invalidScaleSize");
          
        }
      }
      m_scaleImageToNewSize = true;
    }
    catch (JspException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidInteger_value", xAxisSize ) ;
    }
  }

  /**
   * Get the X-axis size that the image manipulation uses for resizing.
   */
  public String getResizeXAxis()
  {
    if (m_scaleImageToNewSize)
    {
      return String.valueOf(m_xSize);
    }
    return null;
  }

   /**
    * @jsp:attribute required="false"
    *
    * Set whether the image size is to maintain it's aspect ratio ot not when resizing.
    */
  public void setMaintainRatio( String maintainRatio ) throws JspException
  {
    // Only "true" or "yes", in any case, turn this on; null or any other value turns it off. It
    // reaches the output only together with a resize.
    if (maintainRatio != null &&
        (maintainRatio.equalsIgnoreCase("true") ||
         maintainRatio.equalsIgnoreCase("yes")
        )
       )
    {
      m_maintainAspect = true;
    }
    else
    {
      m_maintainAspect = false;
    }
  }

  /**
   * Get whether the image manipulation will maintain the ratio when resizing.
   */
  public String getMaintainRatio()
  {
    if (m_maintainAspect)
    {
      return "true";
    }
    return "false";
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the left hand side of the cutting rectangle to cut when manipulating.
   */
  public void setCutXStart( String cutXStart ) throws JspException
  {
    try
    {
      m_cutXStart = Integer.parseInt(cutXStart);
      if (m_cutXStart < 0)
      {
        // TODO: Throw correct exception.
        throw MaeUtils.createJspTagException(pageContext,"invalidCutRectangle");
      }
      m_cutImage = true;
    }
    catch (JspException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidInteger_value", cutXStart ) ;
    }
  }

  /**
   * Get the left hand cutting position (x start position) to cut for image manipulation.
   */
  public String getCutXStart()
  {
    if (m_cutImage)
    {
      return String.valueOf(m_cutXStart);
    }
    return null;
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the upper YStart point to cut when image manipulating.
   */
  public void setCutYStart( String cutYStart ) throws JspException
  {
    try
    {
      m_cutYStart = Integer.parseInt(cutYStart);
      if (m_cutYStart < 0)
      {
        // TODO: Throw correct exception.
        throw MaeUtils.createJspTagException(pageContext,"invalidCutRectangle");
      }
      m_cutImage = true;
    }
    catch (JspException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidInteger_value", cutYStart ) ;
    }
  }

  /**
   * Get the upper Y-start position for cutting an image when manipulating.
   */
  public String getCutYStart()
  {
    if (m_cutImage)
    {
      return String.valueOf(m_cutYStart);
    }
    return null;
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the width of the rectangle to cut when manipulating.
   */
  public void setCutWidth( String cutWidth) throws JspException
  {
    try
    {
      m_cutWidth = Integer.parseInt(cutWidth);
      if (m_cutWidth < 0)
      {
        // TODO: Throw correct exception.
        throw MaeUtils.createJspTagException(pageContext,"invalidCutRectangle");
      }
      m_cutImage = true;
    }
    catch (JspException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidInteger_value", cutWidth ) ;
    }
  }

  /**
   * Get the width of the rectangle to cut when image manipulating.
   */
  public String getCutWidth()
  {
    if (m_cutImage)
    {
      return String.valueOf(m_cutWidth);
    }
    return null;
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the height of the rectangle to cut when image manipulating.
   */
  public void setCutHeight( String cutHeight) throws JspException
  {
    try
    {
      m_cutHeight = Integer.parseInt(cutHeight);
      if (m_cutHeight < 0)
      {
        // TODO: Throw correct exception.
        throw MaeUtils.createJspTagException(pageContext,"invalidCutRectangle");
      }
      m_cutImage = true;
    }
    catch (JspException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidInteger_value", cutHeight ) ;
    }
  }

  /**
   * Get the cut rectangle height of the rectangle to cut.
   */
  public String getCutHeight()
  {
    if (m_cutImage)
    {
      return String.valueOf(m_cutHeight);
    }
    return null;
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the file format to use when manipulating the image.
   */
  public void setFileFormat( String fileFormat) throws JspException
  {
    try
    {
      // Any integer is accepted. A negative value means no format, which leaves it out of the
      // output and makes the getter return null.
      m_fileFormat = Integer.parseInt(fileFormat);
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidInteger_value", fileFormat );
    }
  }

  /**
   * Get the file format of the resulting binary if manipulation is required.
   */
  public String getFileFormat()
  {
    if (m_fileFormat >= 0)
    {
      return String.valueOf(m_fileFormat);
    }
    return null;
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the compression type to use when manipulating the image.
   */
  public void setCompressionType( String compressionType) throws JspException
  {
    try
    {
      // A negative value means no compression type and is left out of the output.
      m_compressionType = Integer.parseInt(compressionType);
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidInteger_value", compressionType ) ;
    }
  }

  /**
   * Get the compression type that will be used if any compression is required.
   */
  public String getCompressionType()
  {
    if (m_compressionType >= 0)
    {
      return String.valueOf(m_compressionType);
    }
    return null;
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the compression quality to use when compressing the image if required.
   */
  public void setCompressionQuality( String compressionQuality) throws JspException
  {
    try
    {
      // A negative value means no quality and is left out of the output.
      m_compressionQuality = Integer.parseInt(compressionQuality);
    }
    catch (Exception e)
    {
      throw MaeUtils.createJspTagException(pageContext, "invalidInteger_value", compressionQuality ) ;
    }
  }

  /**
   * Get the compression quality that will be used if compression is required.
   */
  public String getCompressionQuality()
  {
    if (m_compressionQuality >= 0)
    {
      return String.valueOf(m_compressionQuality);
    }
    return null;
  }

  /**
   * @jsp:attribute required="false"
   *
   * Set the url to use for creation of full url string
   * for image.
   */
  public void setUrl(String url) {
    m_url = url;
  }

  /**
   * @return the url in the tag.
   */
  public String getUrl() {
    return m_url;
  }

  public int doStartTag() throws JspException
  {
    // Writes the url (if set) followed by the manipulation parameters as a query fragment.
    StringBuffer fullUrl = new StringBuffer(512);
    boolean includeAmp = false;
    Properties params = getParameters();
    Enumeration paramNames = params.propertyNames();
    // Without a url the output starts at the first parameter with no leading '?'.
    if (m_url != null) {
      fullUrl.append(m_url);
      // If the url has no '?', one is added and the first parameter follows it directly. If it has
      // one already, each parameter is preceded by the separator. For "pic.jpg" with uniform scale
      // 0.5 the output is "pic.jpg?imageManipulation=true&amp;uniformScale=0.5", with parameters
      // in whatever order the Properties enumeration yields.
      if (m_url.indexOf(URL_QUERY_SEPARATOR)<0) {
        fullUrl.append(URL_QUERY_SEPARATOR);
        includeAmp = false;
      }
      else {
        includeAmp = true;
      }
    }

    String currentName = null, currentValue = null;
    // imageManipulation is always set, so this loop runs at least once and the output is never
    // empty.
    while (paramNames.hasMoreElements()) {
      if (includeAmp) {
        fullUrl.append(URL_PARAMETER_SEPARATOR);
      }
      currentName = (String)paramNames.nextElement();
      currentValue = params.getProperty(currentName);
      fullUrl.append(currentName).append("=").append(currentValue);
      includeAmp = true;
    }

    try {
      pageContext.getOut().write(fullUrl.toString());
      return SKIP_BODY;
    } catch (IOException ioError) {
      throw MaeUtils.asJspTagException(pageContext, ioError, "ioException_excMsg");
    }
  }

  /**
   * Helper method to generate the parameters for this image manipulation
   * tag and return in a Properties object.
   */
  private Properties getParameters() {
    Properties params = new Properties();
    // Flag the request as an image manipulation
    params.setProperty("imageManipulation", "true");
    // Only one kind of scaling is emitted, in this precedence: uniform, then per-axis, then
    // resize. The setters also clear or skip the lower kinds, so the attributes given decide which
    // one wins.
    if (m_scaleImageUniformly)
    {
      params.setProperty("uniformScale", String.valueOf(m_uniformScale));
    }
    else if (m_scaleImageByAxis)
    {
      params.setProperty("scaleX", String.valueOf(m_xScale));
      params.setProperty("scaleY", String.valueOf(m_yScale));
    }
    else if (m_scaleImageToNewSize && m_xSize > 0 && m_ySize > 0)
    {
      params.setProperty("pixelsX", String.valueOf(m_xSize));
      params.setProperty("pixelsY", String.valueOf(m_ySize));
      params.setProperty("maintainRatio", String.valueOf(m_maintainAspect));
    }
    // Setting any one cut attribute raises m_cutImage, but the others stay at -1 until set. The
    // cut is emitted only once all four are given.
    if (m_cutImage && m_cutXStart >= 0 && m_cutYStart >= 0 && m_cutWidth >= 0 && m_cutHeight >= 0)
    {
      params.setProperty("cutX", String.valueOf(m_cutXStart));
      params.setProperty("cutY", String.valueOf(m_cutYStart));
      params.setProperty("cutWidth", String.valueOf(m_cutWidth));
      params.setProperty("cutHeight", String.valueOf(m_cutHeight));
    }
    if (m_fileFormat >= 0)
    {
      params.setProperty("fileFormat", String.valueOf(m_fileFormat));
    }
    if (m_compressionType >= 0)
    {
      params.setProperty("compression", String.valueOf(m_compressionType));
    }
    if (m_compressionQuality >= 0)
    {
      params.setProperty("quality", String.valueOf(m_compressionQuality));
    }
    return params;
  }

  public int doEndTag() throws JspException
  {
    // The container may pool and reuse tag handlers, so all attributes are reset here to keep them
    // from carrying into the next use.
    clearDown();
    return EVAL_PAGE;  //Continue processing the JSP page.
  }

  /**
   * Return to tag to it's default values.
   */
  public void clearDown()
  {
    super.clearDown();
    // These values match the field initialisers, so a reused handler behaves like a new one.
    m_cutImage = false;
    m_cutXStart = -1;
    m_cutYStart = -1;
    m_cutWidth = -1;
    m_cutHeight = -1;
    m_scaleImageUniformly = false;
    m_scaleImageByAxis = false;
    m_scaleImageToNewSize = false;
    m_uniformScale = 1;
    m_xScale = 1;
    m_yScale = 1;
    m_xSize = 0;
    m_ySize = 0;
    m_maintainAspect = false;
    m_compressionQuality = -1;
    m_compressionType = -1;
    m_fileFormat = -1;
    m_url = null;
  }

  // Internal members:
  private boolean     m_cutImage = false;
  private int         m_cutXStart = -1;
  private int         m_cutYStart = -1;
  private int         m_cutWidth = -1;
  private int         m_cutHeight = -1;
  private boolean     m_scaleImageUniformly = false;
  private boolean     m_scaleImageByAxis = false;
  private boolean     m_scaleImageToNewSize = false;
  private double      m_uniformScale = 1.0;
  private double      m_xScale = 1.0;
  private double      m_yScale = 1.0;
  private int         m_xSize = 0;
  private int         m_ySize = 0;
  private boolean     m_maintainAspect = false;
  private int         m_compressionQuality = -1;
  private int         m_compressionType = -1;
  private int         m_fileFormat = -1;
  private String      m_url = null;

  private static final String URL_QUERY_SEPARATOR = "?";
  /**
   * Parameters are joined with the HTML entity for '&', so the fragment suits markup. A consumer
   * that needs a raw URL has to unescape it.
   */
  private static final String URL_PARAMETER_SEPARATOR = "&amp;";
}
