package com.quavatec.xml.gui;

import com.quavatec.browser.plugin.BrowserPlugin;
import com.quavatec.html.HtmlParser;
import com.quavatec.html.TokenBuffer;
import com.quavatec.html.document.HtmlDocument;
import com.quavatec.html.event.EventListenerList;
import com.quavatec.html.event.HyperlinkEvent;
import com.quavatec.widget.CScrollPane;
import com.quavatec.widget.PopupContainer;
import com.quavatec.widget.SplitPane;
import com.quavatec.xml.gui.event.DocEvent;
import com.quavatec.xml.gui.event.DocListener;
import com.quavatec.xml.node.CharData;
import com.quavatec.xml.node.Element;
import com.quavatec.xml.node.Node;
import com.quavatec.xml.node.PageContext;
import com.quavatec.xml.render.Box;
import com.quavatec.xml.render.ContentFactory;
import com.quavatec.xml.render.RenderRoot;
import com.quavatec.xml.render.RenderUtil;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.Vector;

/**
 *  Container that renders an html document (or hosts a browser plugin)
 *  and holds any subframes of that document.
 */
public class HtmlPanel extends Container {

    /**Indicates that the content source is ready still or ready again*/
    public static final int STATE_READY = 0; 
    /**Indicates that this content is being loaded*/
    public static final int STATE_LOADING = 1; 
    /**Indicates a loading error*/
    public static final int STATE_ERROR = 2; 

    /**Scroll mode indicating never scroll*/
    public static final int SCROLL_NONE = 0;
    /**Scroll mode indicating scroll if needed*/
    public static final int SCROLL_AUTO = 1;
    /**Scroll mode indicating always scroll*/
    public static final int SCROLL_ALWAYS = 2;

    static final Insets NO_MARGIN = new Insets(0,0,0,0);

    /**
     * Keep track of whether document is loading, or ready
     */
    protected transient int loadState; 

    /**
     * The mime-type of this document
     */
    protected String contentType; 

    /**
     * The default link target
     */
    protected String defaultTarget; 

    /**
     * The page URL, used when refreshing subframes
     */
    protected URL pageUrl; 

    /**
     * The context for this html panel (holds document definitions)
     */
    protected PageContext context; 

    /**
     * The renderer for the document which is built by the above context
     */
    protected RenderRoot renderer; 

    /**
     * Used to store the last selected node
     */
    Box selectedNode; 

    /**
     *  Cached preferred size
     */
    Dimension preferredSize = new Dimension();

    /**
     *  Margin,  top  right,  bottom, left (like padding dimension)
     */
    Insets margin = NO_MARGIN;

    /**
     * Factory for creating renderer
     */
    protected ContentFactory factory; 

    /**
     * Plugin for external content
     */
    BrowserPlugin plugin; 

    /**
     * Lexer buffer
     */
    TokenBuffer buffer; 

    /**
     * Refresh thread, if needed
     */
    Thread refreshThread; 

    /**
     * Flag indicating interactive behaviour
     */
    boolean interactive; 

    /**
     * Mouse handler forwards the renderer mouse events
     * depending upon position of the pointer.
     */
    MouseHandler mouseHandler; 
    
    /**
     * Holds the list of doclisteners  for this html panel
     */
    protected EventListenerList listeners = new EventListenerList(); 


    /**
     * Create an empty HTML panel
     */
    public HtmlPanel() {
        buffer = new TokenBuffer(2048);
        setBackground(Color.white);
        mouseHandler = new MouseHandler(this);
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        enableEvents(AWTEvent.KEY_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
        // Loads a single non-breaking space so the panel always has a context and renderer after
        // construction.
        setHtml("&nbsp;");
    }

    public void dispose(){
        // Resets first so a plugin and refresh thread stop before the renderer and context are
        // released.
        reset();
        if (renderer!=null){
            RenderUtil.release(renderer);
            renderer=null;
        }
        if (context!=null){
            context.reset();
            context=null;
        }
    }

    /**
     *  Parse byte content and create document
     */
    protected void setBytesContent(byte[] data, String charEnc, 
                                   int length, URL baseUrl, 
                                   String mimeType) throws Exception {

        // create a parser
        HtmlParser parser=new HtmlParser(baseUrl,false);
        parser.setBuffer(buffer);
        parser.load(data,charEnc,length,false);

        // create a PageContext
        PageContext ctx=new HtmlDocument();
        ctx.setDocument(parser.parse());
        applyContext(ctx);
        // Must follow applyContext, since it writes into the newly attached context.
        context.setProperty(PageContext.BASE,baseUrl);
        // XContainer.getPageContent decodes the downloaded bytes with this charset
        context.setProperty(PageContext.CHARSET,charEnc);
    }
    /**
     *  Parse character content and create document
     */
    protected void setCharsContent(char[] data, int length, URL baseUrl, 
                                   String mimeType) throws Exception {

        // create a parser
        HtmlParser parser=new HtmlParser(baseUrl,false);
        parser.setBuffer(buffer);
        parser.load(data,length);
            
        // create a PageContext
        PageContext ctx=new HtmlDocument();
        ctx.setDocument(parser.parse());
        applyContext(ctx);
        context.setProperty(PageContext.BASE,baseUrl);
    }


    public synchronized void loadBytes(byte[] data, int length, URL baseUrl, 
                                       String charEnc, 
                                       String mimeType) {

        // Clears the plugin, refresh thread and hover state before parsing, so a failed load still
        // leaves them cleared.
        reset();
        loadState=STATE_LOADING;


        // The old context and renderer are released only after the new page is built, so a parse
        // failure can fall back to them.
        PageContext oldCtx=context;
        RenderRoot oldR=renderer;

        try{
            setBytesContent(data, charEnc, length, baseUrl, mimeType);
            initPage();

            if (oldCtx!=null){
                oldCtx.reset();
            }
            if (oldR!=null){
                RenderUtil.release(oldR);
            }
        } catch(Exception ex){
            //restore
            this.context=oldCtx;
            this.renderer=oldR;
            loadState=STATE_ERROR;
            reportError(12, ex);
        } 
    }

    /**
     *  Load a document into the panel, keeping everything in char[]
     */
    public synchronized void loadChars(char[] data, int length, URL baseUrl, 
                                       String mimeType ) {

        reset();
        loadState=STATE_LOADING;

        PageContext oldCtx=context;
        RenderRoot oldR=renderer;

        try{
            setCharsContent(data, length, baseUrl, mimeType);
            initPage();
            
            if (oldCtx!=null){
                oldCtx.reset();
            }
            if (oldR!=null){
                RenderUtil.release(oldR);
            }

        } catch(Exception ex){
            //restore
            this.context=oldCtx;
            this.renderer=oldR;
            loadState=STATE_ERROR;
            reportError(12, ex);
        } 
    }

    private void reportError(int id, Exception ex){
        getViewer().postDocEvent(getName(), id, ex.toString());
    }
    /**
     * Performs common tasks after the content and renderer have
     * been loaded.
     */
    private void initPage() {
        context.finishDocument();
        factory = ContentFactory.forMimeType( getContentType() );                       
        renderer = new RenderRoot(this);
        // Build the box model
        renderDocument(factory);
                
        // A "target" property from the document overrides the default; otherwise links open in
        // this frame by name.
        defaultTarget=(String) context.getProperty(PageContext.TARGET);
        // Frame name used as default target for all hyperlinks
        if (defaultTarget==null){
            defaultTarget= getName();
        }
        // The "page loaded" event goes through the event queue, so that the history entry of
        // setPageContent exists and the container has been validated when it is handled.
        EventQueue.invokeLater(new Runnable(){
            public void run(){
                processEvent(new DocEvent(HtmlPanel.this, 1));
            }
        });
    }

    public void setHtml(String html){
        // The text has no base URL.
        loadChars(html.toCharArray(), html.length(), null, "text/html");
    }

    void showPlugin(BrowserPlugin bp, String uri){
        reset(); // stops and removes a plugin shown before
        this.plugin = bp;
        bp.setHost(this);
        //rebuild layout tree with plugin component inside
        setLayout(new BorderLayout());
        add(bp.getContainer());         
        validate();
        bp.setURI(uri);
    }

    void showPluginContent(BrowserPlugin bp, String uri, byte[] data, 
                           int len, String charset){
        reset();
        this.plugin = bp;
        bp.setHost(this);
        //rebuild layout tree with plugin component inside
        setLayout(new BorderLayout());
        add(bp.getContainer());         
        validate();
        bp.setContent(uri, data, len, charset);
    }

    /**
     * Attach a PageContext to this panel
     */
    public void applyContext(PageContext ctx){
        context=ctx;
        ctx.setHandler(this);
    }

    /* accessors */

    public PageContext getContext(){return context;}
    public Box getRenderer(){return renderer;}
    public ContentFactory getFactory(){return factory;}

    /**
     *  Handle document events
     */
    public void processEvent(DocEvent ev) {
        // keep loading flag current
        boolean isStart=(ev.getType() == 1);
        if (isStart){
            loadState=STATE_READY;
        }
        // forward event to registered clients
        fireDocEvent(ev);
        // Refresh is scheduled only once the start event arrives; the refresh.url property is
        // removed so a second start event cannot schedule another refresh.
        if (isStart && context.getProperty("refresh.url")!=null){
            final Integer period=
                (Integer) context.getProperty("refresh.period");
            final String refreshUrl=(String) context.getProperty("refresh.url");
            final XContainer viewer=getViewer();
            context.removeProperty("refresh.url");

            refreshThread=new Thread(){
                public void run(){
                    try{
                        if (period.intValue()>0){
                            // The period is in seconds; a period of 3 waits 3000 ms. A zero or
                            // negative period reloads at once. A null period throws inside run and
                            // is swallowed, so no refresh happens.
                            Thread.sleep(period.intValue()*1000);
                        }
                        // Runs on the refresh thread, not the event thread; reset interrupts this
                        // thread, which ends the sleep and skips the reload through the caught
                        // exception.
                        viewer.stopLoading();
                        viewer.setPage(new URL(refreshUrl),
                                   0, null, HtmlPanel.this.getName(), true, false);
                    }catch(Exception ex){
                    }
                }
            };
            refreshThread.start();
        }
    }

    /**
     * Return the mimeType or supplied Content Type 
     */
    public String getContentType(){
        // The mime type is cached until reset clears it, so it is read from the context only once
        // per load.
        if (this.contentType==null && context!=null){
            this.contentType=context.getMimeType();
        }
        return contentType;
    }
    /**
     * Return a base URL, either from the actual plugin, or 
     * from the context's base property.
     */
    public URL getBaseUrl(){
        // With a plugin active the base comes from its "o_uri" property; an unparsable or missing
        // value yields null.
        if (plugin!=null){
            URL result = null;
            String uri = plugin.getProperty(BrowserPlugin.OBJECT_URI);
            try{
                result = new URL(uri);
            }catch(Exception ex){}
            return result;
        }else{
            return (URL) context.getProperty(PageContext.BASE);
        }
    }

    /**
     * take note of the page's URL
     */
    public void setPageUrl(URL theUrl){
        pageUrl = theUrl;
    }


    /**
     * Find a frame of this name under this frame, look recursively
     * until it is found ...
     */
    public HtmlPanel findFrame(String frameName){
        String currentFrame=getName();
        // A frame name without '.' is compared with only the last dotted segment of this panel's
        // name, so "main" matches a panel named "top.main".
        if (frameName.indexOf('.')==-1 && currentFrame!=null){
            // use suffix after last point
            int pos=currentFrame.lastIndexOf('.');
            if (pos!=-1){
                currentFrame=currentFrame.substring(pos+1, currentFrame.length());
            }
        }
        if (frameName.equals(currentFrame)){
            return this;
        }
        HtmlPanel result = null;
        HtmlPanel[] frames = getSubFrames();
        int n=0;
        // Depth-first search in component order; the first match wins when names repeat.
        while (result==null && n<frames.length){
            result = frames[n].findFrame(frameName);
            n++;
        }
        return result;
    }

    /**
     * Set interactive behaviour
     */
    public void setInteractive(boolean v) {
        interactive = v;
    }

    /**
     * Query interactive flag
     */
    boolean isInteractive() {
        return interactive;
    }

    /**
     * Find all subframes inside this panel, if any.
     * Look into splitpanes (one level deep), and into
     * scroller objects holding html panels
     */
    HtmlPanel[] getSubFrames(){
        // Only split panes one level deep and scroll panes wrapping an HtmlPanel are searched;
        // panels nested deeper in other containers are not found.
        HtmlPanel[] frames = null;

        //iterate through tree, looking for frames
        Component[] comps=this.getComponents();
        Vector frameList = new Vector(8);

        for (int n=0; n<comps.length; n++){
            if (comps[n] instanceof SplitPane){
                Component innerComps[] = 
                    ((SplitPane) comps[n]).getSplitComponents();
                for (int k=0; k<innerComps.length; k++){
                    if (innerComps[k] instanceof HtmlPanel){
                        frameList.addElement(innerComps[k]);
                    }else if (innerComps[k] instanceof CScrollPane){
                        Component vp = 
                            ((CScrollPane) innerComps[k]).getScrolledObject();
                        if (vp instanceof HtmlPanel){
                            frameList.addElement(vp);
                        }
                    }
                }
            }
            else if (comps[n] instanceof HtmlPanel){
                frameList.addElement(comps[n]);
            }
            else if (comps[n] instanceof CScrollPane){
                Component vp = 
                    ((CScrollPane) comps[n]).getScrolledObject();
                if (vp instanceof HtmlPanel){
                    frameList.addElement(vp);
                }
            }
        }
        frames = new HtmlPanel[frameList.size()];
        frameList.copyInto(frames);
        return frames;
    }

    /**
     * Get the nearest parent BrowserView object, or null
     */
    public static BrowserView findViewer(Container c){
        Component ancestor=c;
        while (ancestor!=null && !(ancestor instanceof BrowserView)){
            ancestor=ancestor.getParent();
        }
        return (BrowserView) ancestor;
    }

    /**
     * Reload all the subframes inside this panel, if any.
     */
    void refreshSubFrames(){
        HtmlPanel[] frames;
        HtmlPanel view = findViewer(this);
        if (view==null){
            return;
        }
        XContainer viewer=view.getViewer();
        frames = getSubFrames();

        for (int n=0; n<frames.length; n++){
            HtmlPanel kid=frames[n];
            // A subframe with a known page URL is reloaded from it; one without is blanked.
            if (kid.pageUrl!=null){
                //refresh subframe from src
                viewer.setPage(kid.pageUrl,
                               0, null, kid.getName(), false, false);
            }else{
                kid.setHtml("&nbsp;");
            }           
        }
    }

    /**
     *  Build the renderer from the node 
     */
    protected void renderDocument(ContentFactory factory) {
        if (renderer == null || context == null) {
            return;
        }

        // Clearing children also disposes the previous subframes, so they are rebuilt by
        // refreshSubFrames below rather than reused.
        removeAll();
        
        // HTML documents have a distinguishable BODY element 
        Element body = ((HtmlDocument) context).getBody();
        renderer.bind(factory.create(body, renderer, context.getContext()));
        
        refreshSubFrames();
    }

    /**
     * Remove all content from panel
     */
    public void removeAll(){
        //dispose all subframes
        HtmlPanel[] frames = getSubFrames();
        // Subframes are disposed before the components are removed, in reverse order; each dispose
        // recursively resets and clears its own subframes.
        for (int n=frames.length-1; n>=0; n--){
            HtmlPanel kid=frames[n];
            kid.dispose();
        }
        super.removeAll();
        
    }

    /**
     * Return the containing scroll pane (if any exist) 
     */
    public static CScrollPane getScrollPane(Container comp){
        Component possibleVport = comp.getParent();
        if (possibleVport!=null){
            // The grandparent is checked because the panel sits inside the scroll pane's viewport.
            possibleVport = possibleVport.getParent();
        }
        if (possibleVport!=null && possibleVport instanceof CScrollPane){
            return (CScrollPane) possibleVport;
        }else{
            return null;
        }
    }

    /**
     * Return the nearest XContainer ancestor container 
     */
    public XContainer getViewer(){
        Container cp= this.getParent();
        while(cp!=null && !(cp instanceof XContainer)){
            cp=cp.getParent();
        }
        return (XContainer) cp;
    }

    /**
     *  Set a margin
     */
    public void setMargin(Insets m){
        margin = m;
    }

    public Dimension getPreferredSize() {
        if (plugin!=null){
             return plugin.getContainer().getPreferredSize();
        }else{
            if (renderer != null) {
                // Extents are measured without the margin, so the margin is added back on each
                // axis.
                preferredSize.width = renderer.getExtent(0)
                    + margin.left + margin.right;
                preferredSize.height=renderer.getExtent(1)
                    + margin.top + margin.bottom;
            }

            return preferredSize;
        }
    }


    public Dimension getMaximumSize() {
        if (plugin!=null){
            return plugin.getContainer().getMaximumSize();
        }else{
            Dimension maxSize=new Dimension();
            if (renderer != null) {
                // The maximum size is built from the renderer's minimum extents plus the margin.
                maxSize.width = renderer.getMinExtent(0)
                    + margin.left + margin.right;
                maxSize.height=renderer.getMinExtent(1)
                    + margin.top + margin.bottom;
            }
            return maxSize;
        }
        
    }

    /**
     * Resize the renderer
     */
    public void setSize(int w, int h) {
        if (plugin==null && renderer != null) {
            // The renderer gets the size inside the margin; a 100x50 panel with 5-pixel margins
            // renders at 90x40.
            renderer.resize(w - margin.left - margin.right,
                            h - margin.top - margin.bottom);
        }
        super.setSize(w, h);
    }

    /**
     * Set the status code
     */        
    public void setStatus(int code, String s){
        findViewer(this).setStatus(code, s);
    }

    /**
     * Query loading state
     */
    public int getLoadState(){
        return loadState;
    }

    public Box getBoxFor(Node node) {
        return renderer.findTarget(node);
    }
    
    /**
     * Get the node at a given point, extending upwards if
     * the selected node has no xml node at all.
     */
    public Box getNodeAt(int x, int y) {
        // Hit testing is refused while loading or after an error, so handlers receive null then.
        if (loadState!=STATE_READY) return null;
        Box box = renderer.hitTest(x, y);
        // Walks up to the nearest box tied to a document node, since layout-only boxes have none.
        while (box!=null && box.getNode()==null){
            box = box.getParent();
        }
        return box;
    }

    /**
     * Find the set of all nodes with a given name (tag name)
     */
    public Vector findNodes(String name){
        Vector found=new Vector();
        // The name is interned because collectByName may compare by identity.
        name=name.intern();
        renderer.collectByName(found, name);
        return found;
    }

    /**
     *  Return coordinates of the node in this frame's coords
     *  ( Assume the dest's coordinates relative to this frame )
     */
    public Rectangle getBounds(Node dest){
        return renderer.getBounds(dest);
    }
    
    /**
     * Get frame relative (and scrolled) position, dimension
     */
    Rectangle getAnchorBounds(String name){
        Rectangle b = null;

        Element parent;
        if(context instanceof HtmlDocument) {
            parent = ((HtmlDocument) context).getBody();
        } else {
            parent = context.getDocument();
        }
        Vector vnodes = new Vector(4,4);
        parent.collectElements(vnodes, name);
        Node node;
        for(int i = 0; i<vnodes.size(); i++) {
            node = (Node) vnodes.elementAt(i);
            // Compared by identity, which relies on tag names being interned. A text node under an
            // anchor is swapped for its parent element before measuring.
            if (node.getName()=="a"){
                if (node instanceof CharData){
                    node = node.getParent();
                }
                b = getBounds(node);
                break;
            }
        }
        return b;       
    }      

    public void paint(Graphics g) {
        if (plugin!=null){
            plugin.getContainer().paint(g);
        }else if (renderer != null) {
            renderer.paint(g);
            // Children such as popups are painted after the document so they appear above it.
            super.paint(g);
        }
    }



    /**
     *  Reset this panel before building new content in it
     */
    protected void reset() {
        contentType=null;
        if (plugin!=null){
            plugin.stop();
            remove(plugin.getContainer());
            //rebuild layout tree free of plugin component
            setLayout(null);
            plugin.dispose();
            plugin=null;
        }
        selectedNode = null;
        if (refreshThread!=null){
            refreshThread.interrupt();
            refreshThread=null;
        }
        mouseHandler.hoveredNode=null;
    }
  

    /**
     * Guess basic mime type based on URL extension 
     */
    String guessMimeType(URL url){
        String mimeType=null;
        if (mimeType==null && url!=null){
            //get whatever follows last dot in file portion
            String file=url.getFile();
            if (file!=null){
                String extension=file.substring(file.lastIndexOf('.')+1).
                        toLowerCase();
                // Only the text after the last '.' is used; a file with no dot uses the whole file
                // name as the extension.
                if (extension.equals("html") || extension.equals("htm")){
                    mimeType="text/html";
                }
                if (extension.equals("xhtml")){
                    mimeType="text/xhtml";
                }else if (extension.equals("svg")){
                    mimeType="image/svg+xml";
                }

            }
        }
        return mimeType;
    }

    public boolean isReadOnly(){ return false;}

    /*
     * Listeners
     * -----------------------------------------------
     */
    
    public synchronized void addDocListener(DocListener l) {
        listeners.add(DocListener.class, l);
    }

    public synchronized void removeDocListener(DocListener l) {
        listeners.remove(DocListener.class, l);
    }
    
    /*
     * Notify all listeners that have registered interest for
     * notification on this event type.
     */
    public void fireDocEvent(DocEvent event) {
        Object[] listeners = this.listeners.getListenerList();
        // Process the listeners first to last, notifying
        // those that are interested in this event
        for (int i = 0, n=listeners.length; i < n; i+=2) {
            if (listeners[i]==DocListener.class){
                ((DocListener)listeners[i+1]).handleDocumentEvent(event);
            }
        }
    }


    public void dispatchHyperlink(HyperlinkEvent ev){
        String tgt = ev.getTarget();
        if (tgt==null){
            tgt = defaultTarget;
        }
        // "_self" is replaced by this panel's name before the browser routes the event.
        if (tgt.equals("_self")){
            tgt = getName();
        }
        ev.setTarget(tgt);
        findViewer(this).dispatchHyperlink(ev);
    }

    
    public void followLink(String target, String linkTarget ){
        HyperlinkEvent hev=null;
        String anchor = null;
        // Only a target longer than nine characters is tested, so substring(0,10) cannot go out of
        // range; "javascript:x" becomes a program event, not a URL.
        boolean isScript=
            target.length()>9 && 
            (target.substring(0,10).equalsIgnoreCase("javascript"));
        if (isScript){
            // a special 'program' event is posted
            hev=new HyperlinkEvent(this, null, 10); 
            hev.setMessage("program", target);
        }
        else{
            try{
                // check for anchor inside the url
                if (target.lastIndexOf('#')!=-1){
                    // Everything after the last '#' is the anchor and is cut off before the URL is
                    // resolved, so "page.html#top" resolves "page.html" and carries "top"
                    // separately.
                    int index = target.lastIndexOf('#');
                    anchor = target.substring(index+1);
                    target = target.substring(0, index);
                }
                URL url=new URL(getBaseUrl(), target);
                hev=new HyperlinkEvent(this, url, 0); 

            }catch(Exception e){}
        }
        if (hev!=null){
            // store the desired link target in the event
            if (linkTarget!=null){
                hev.setTarget(linkTarget);
            }
            // also store the anchor, if any.
            if (anchor != null){
                hev.setAnchor(anchor);
            }
            dispatchHyperlink(hev);
        }
    }
    public boolean isScrollable(){ return false;}

    public void clearPopups(){
        //clear own popups, then those of the nearest ancestor panel
        int kidCount = getComponentCount();
        Component[] kids = getComponents();
        for (int n=0; n<kidCount; n++){
            Component kid = kids[n];
            if (kid instanceof PopupContainer){
                this.remove(kid);
            }
        }    
        this.repaint();
        Component cp=this.getParent();
        while (cp!=null){
            if (cp instanceof HtmlPanel){
                ((HtmlPanel) cp).clearPopups();
                break;
            }
            else{
                cp=cp.getParent();
                continue;
            }
        }
    }


    public static class MouseHandler extends MouseAdapter
        implements MouseMotionListener{

        private final HtmlPanel parent;

        /**
         * The hover node 
         */
        Box hoveredNode;
	
        /**
         * The node over which we moused over, and for which
         * an onmouseover event was dispatched. So if using
         * overNode as the event target, firing an onmouseout
         * makes sense
         */
        Box overNode;	

        /**
         * The link url and target will be extracted all at once
         */
        String linkHref, linkTarget;

        public MouseHandler(HtmlPanel parent){
            this.parent = parent;
        }

        void clearHover(){
            hoveredNode=null;
        }

        public void mouseDragged(MouseEvent ev) {
        }

        public void mouseExited(MouseEvent ev){
            parent.setCursor(java.awt.Cursor.getDefaultCursor());
        }	

        public void mouseMoved(final MouseEvent e) {
            PageContext ctx=parent.getContext();
            // Locks the context so hover handling does not run while the document changes under
            // it.
            synchronized(ctx){
                int x = e.getX();
                int y = e.getY();
                Box hoveredBox = parent.getNodeAt(x, y);
                if (hoveredBox==null){
                    return;
                }
                resolveLink(ctx, hoveredBox.getNode(), x, y);
		
                if (hoveredNode==null){
                    // fire onmouseover event to the new node
                    overNode = parent.renderer.dispatchEvent("onmouseover", hoveredBox);
                }
                else if (hoveredBox.getNode()!=hoveredNode.getNode()){
                    // fire onmouseout event to the overed node
                    if (overNode!=null){
                        parent.renderer.dispatchEvent("onmouseout", 
                                                    overNode);
                    }
                    // fire onmouseover event to the new node
                    overNode = parent.renderer.dispatchEvent("onmouseover", 
                                             hoveredBox);
                }
                updateCursor(true);
                // Recorded after the events so the next move compares against this box's node.
                hoveredNode=hoveredBox;
            }//synchronized
        }

        /**
         * Post a click event
         */
        public void mouseClicked(final MouseEvent e){
            // forget existing popup
            parent.clearPopups();
            int x = e.getX();
            int y = e.getY();
            Box hoveredBox = parent.getNodeAt(x, y);
            if (hoveredBox==null){
                return;
            }
            handleClick(e.getX(), e.getY(), hoveredBox.getNode());
        }

        public void mousePressed(MouseEvent ev) {
            int x = ev.getX();
            int y = ev.getY();
            Box hoveredBox = parent.getNodeAt(x, y);
            if (hoveredBox==null){
                return;
            }
            parent.renderer.dispatchEvent("onmousedown", hoveredBox);
        }

        public void mouseReleased(MouseEvent ev) {
        }

        void updateCursor(boolean setStatus){
            if (linkHref!=null){
                if (setStatus){
                    parent.setStatus(2, linkHref);		    
                }
                java.awt.Cursor c = 
                    java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR);
                if (c!=null){
                    parent.setCursor(c);
                }
            }
            else{
                if (setStatus){
                    parent.setStatus(2, null);
                }
                java.awt.Cursor c = java.awt.Cursor.getDefaultCursor();
                if (c!=null){
                    parent.setCursor(c);
                }
            }
        }

        /**
         * The link is resolved again at click time instead of reusing the last hover result.
         */
        protected void handleClick(int x, int y, Node target){
            resolveLink(parent.getContext(), target, x, y);
            if (linkHref!=null) {
                parent.followLink(linkHref,linkTarget);		    
            }
        }

        /**
         * Extract the link href and target from a target node
         */
        void resolveLink(PageContext ctx, Node target, int x, int y){
            String targ = ctx.getLinkTarget(target, x, y);
            if (targ!=null){
                // The value is "href|target"; the href runs up to the last '|', so an href may
                // itself contain '|'. Example: "a.html|main" gives href "a.html" and target
                // "main", while "a.html|" gives a null target.
                int pos=targ.lastIndexOf('|');
                linkHref = targ.substring(0, pos++);
                if (pos==targ.length()){
                    linkTarget=null;
                }else{
                    linkTarget = targ.substring(pos);
                }
            }else{
                linkTarget=null;
                linkHref=null;
            }
        }
    }
}
