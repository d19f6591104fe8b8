package com.brimeria.client.taglib;

import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.MailAddressException;
import com.brimeria.general.MailException;
import com.brimeria.general.MailSendFailedException;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.jsp.JspException;

/***
 * Sends an HTML or text-only e-mail message from the specified sender to the
 * specified recipients. Message content is retrieved from the body of the tag
 * and may contain JSP scriptlets and tags. 
 * 
 */

public class SendMailTag extends MaeBodyTagSupport {

  private String m_mailHost = null;
  private String m_recipients = null;
  private String m_subject = null;
  private String m_sender = null;
  private String m_contentType = "text/plain";
  private boolean m_throwError = false;
  private String m_characterSet = null;

  /***
   * return recipients list from mail message
   */
  public String getRecipients() {
    return m_recipients;
  }

  /***
   * set recipients list of mail message
   *
   * @param s
   */
  public void setRecipients( final String s ) {
    m_recipients = s;
  }

  /***
   * return mail message subject
   */
  public String getSubject() {
    return m_subject;
  }

  /***
   * set subject of message being sent
   *
   * @param subject
   */
  public void setSubject( final String subject ) {
    m_subject = subject;
  }

  /***
   * get mail message sender
   */
  public String getSender() {
    return m_sender;
  }

  /***
   * set sender of mail message
   *
   * @param from
   */
  public void setSender( final String from ) {
    m_sender = from;
  }

  /***
   * return mail message content type
   */
  public String getContentType() {
    return m_contentType;
  }

  /***
   * set content type of mail message
   *
   * @param value content type
   */
  public void setContentType( final String value ) {
    // Any value other than "text/html" in any letter case, including null, gives "text/plain".
    if ( value != null && value.equalsIgnoreCase( "text/html" ) ) {
      m_contentType = "text/html";
    } else {
      m_contentType = "text/plain";
    }
  }

  /***
   * If an exception occurs, throw a Jsp exception?
   *
   * @param throwError
   */
  public void setThrowError( final boolean throwError ) {
    m_throwError = throwError;
  }

  /***
   * If an exception occurs, throw a Jsp exception? Defaults to 'false'
   */
  public boolean getThrowError() {
    return m_throwError;
  }

  /***
   * Set the character set for the mail message
   *
   * @param charSet
   */
  public void setCharacterSet( final String charSet ) {
    m_characterSet = charSet;
  }

  /***
   * get character set of the mail message
   */
  public String getCharacterSet() {
    return m_characterSet;
  }

  /***
   * The start of the SendMailTag buffers the body content
   */
  public int doStartTag() throws JspException {
    // The body is captured in the body content rather than sent to the page output.
    return EVAL_BODY_BUFFERED;
  }

  /***
   * Returns 'SKIP_BODY' so the body is evaluated only once
   */
  public int doAfterBody() throws JspException {
    return SKIP_BODY;
  }

  /***
   * The end of the SendMailTag sends the buffered body as the mail message
   */
  public int doEndTag() throws JspException {
    // Runs after the buffered body has been evaluated; the body text becomes the message and is
    // never written to the page.
    Mediasurface ms = getMediasurface();
    SecurityContextHandle sch = getSecurityContextHandle();
    try {
      // A JspException thrown here is not caught by the handlers below, but the finally block
      // still clears the tag.
      if ( ms == null ) throw MaeUtils.createJspTagException( pageContext, "mediasurfaceNotFound" );
      ms.sendMail( sch, getSender(), getRecipients(), getSubject(), getContentType(), getBodyContent()
          .getString(), getCharacterSet() );
    } catch ( final AuthorizationException e ) {
      // Authorization and resource failures are always rethrown, whatever throwError is set to.
      throw MaeUtils.asJspTagException( pageContext, e, "authorizationException_excMsg" );
    } catch ( final ResourceException e ) {
      throw MaeUtils.asJspTagException( pageContext, e, "resourceException_excMsg" );
    } catch ( final MailAddressException e ) {
      // With throwError false, a readable notice plus an HTML comment holding the error text is
      // written to the page, and the page carries on.
      if ( m_throwError ) {
        throw MaeUtils.createJspTagException( pageContext, "addressException_sender_recipient_exMsg",
            new String[] { m_sender, m_recipients, e.getMessage() } );
      } else {
        try {
          pageContext.getOut().write(
              Messages.getMessage( "addressExceptionDisplay_sender_recipient", Locale.getDefault() ).format(
                  new String[] { m_sender, m_recipients } ) );
          pageContext.getOut().write( "\n<!-- AddressException sending message. Error: " + e.getMessage() );
          pageContext.getOut().write( " --> " );
        } catch ( final IOException ioe ) {
          throw MaeUtils.asJspTagException( pageContext, ioe, "ioException_excMsg" );
        }
      }
    } catch ( final MailSendFailedException e ) {
      if ( m_throwError ) {
        throw MaeUtils.createJspTagException( pageContext, "sendFailedError_sender_recipient_exMsg",
            new String[] { m_sender, m_recipients, e.getMessage() } );
      } else {
        try {
          pageContext.getOut().write(
              Messages.getMessage( "sendFailedDisplay_recipient", Locale.getDefault() ).format(
                  new String[] { m_recipients } ) );
          pageContext.getOut().write( "\n<!-- SendFailedException. Error: " + e.getMessage() );
          // Written inside the open HTML comment, so the property dump stays out of the rendered
          // page.
          writeProperties();
          pageContext.getOut().write( " --> " );
        } catch ( final IOException ioe ) {
          throw MaeUtils.asJspTagException( pageContext, ioe, "ioException_excMsg" );
        }
      }
    } catch ( final MailException e ) {
      if ( m_throwError ) {
        throw MaeUtils.createJspTagException( pageContext, "messagingExceptionError_exType_sender_recipient_exMsg",
            new String[] { e.getClass().getName(), m_sender, m_recipients, e.getMessage() } );
      } else {
        try {
          pageContext.getOut().write(
              Messages.getMessage( "messagingExceptionDisplay_recipient", Locale.getDefault() ).format(
                  new String[] { m_recipients } ) );
          pageContext.getOut().write(
              "\n<!-- Messaging Exception of type " + e.getClass().getName() + " sending message. Error: "
                  + e.getMessage() );
          writeProperties();
          pageContext.getOut().write( " --> " );
        } catch ( final IOException ioe ) {
          throw MaeUtils.asJspTagException( pageContext, ioe, "ioException_excMsg" );
        }
      }
    } finally {
      // Runs after any catch block, so the handlers above still see the attribute values; it
      // resets the tag even when an exception is thrown.
      clearDown();
    }
    return EVAL_PAGE;
  }

  /***
   * Clears down the tag. This method should be called at the end of the tag.
   */
  public void clearDown() {
    // Restores every attribute to its field default so the next use of this handler starts from
    // the same state.
    super.clearDown();
    m_contentType = "text/plain";
    m_mailHost = null;
    m_recipients = null;
    m_sender = null;
    m_subject = null;
    m_throwError = false;
    m_characterSet = null;
  }

  /**
   * Appends the current attributes for diagnostics; a null attribute appears as "null".
   */
  private void writeProperties() throws IOException {
    StringBuffer outBuffer = new StringBuffer( 500 );
    outBuffer.append( "\nProperties:\n" );
    outBuffer.append( "Recipients: " );
    outBuffer.append( getRecipients() );
    outBuffer.append( "\n" );
    outBuffer.append( "Sender: " );
    outBuffer.append( getSender() );
    outBuffer.append( "\n" );
    outBuffer.append( "Subject: " );
    outBuffer.append( getSubject() );
    outBuffer.append( "\n" );
    outBuffer.append( "Content Type: " );
    outBuffer.append( getContentType() );
    outBuffer.append( "\n" );
    pageContext.getOut().write( outBuffer.toString() );
  }
}
