/*
 * Tag base class that links itself to the nearest enclosing ITagMediator tag and keeps a reference
 * to it.
 */
package com.brimeria.client.taglib;

import javax.servlet.jsp.JspTagException;

public abstract class TagColleagueImpl
    extends
    DefaultTagConfig
    implements
    ITagColleague

{

    ITagMediator  m_ITagMediator;


    // -----[ ITagColleague interface ]----------------------------------------------

    public void setMediator( ITagMediator theMediator )
    {
        m_ITagMediator = theMediator;
    }

    public ITagMediator getMediator()
    {
        return ( m_ITagMediator );
    }

    
    // -----[ Implementation ]-------------------------------------------------------

    void register() throws JspTagException
    {
        // Searches enclosing tags; when none is found a JspTagException is thrown and no mediator
        // is stored.
        final ITagMediator tag_mediator = (ITagMediator)findAncestorWithClass( this, ITagMediator.class );

        if  ( tag_mediator == null )
        {
            throw MaeUtils.createJspTagException( pageContext, "tagMediatorNotFound" );
        }

        tag_mediator.registerTag( this );
        setMediator( tag_mediator );
    }

    public void release()
    {
        super.release();
        // Drops the mediator reference when the handler is released.
        m_ITagMediator = null;
    }


}
