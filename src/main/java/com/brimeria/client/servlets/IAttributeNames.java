package com.brimeria.client.servlets;

/**
 * The IAttributeNames interface defines a set of names used in transferring
 * info between components
 */
public interface IAttributeNames {
	// BaseServlet
	public static final String	APP_AUTHENTICATE_REALM				= "com.brimeria.client.servlets.authenticateRealm";
	/**
	 * The BaseServlet keys carry the full package name as a prefix. New keys in this group should
	 * keep that prefix so they stay apart from the short request-level names below.
	 */
	public static final String	APP_BASE_DIRECTORY					= "com.brimeria.client.servlets.template-base";
	public static final String	APP_TEMPLATE_SEPARATOR				= "com.brimeria.client.servlets.template-separator";	
	public static final String	APP_TEMPLATE_EXTENSION				= "com.brimeria.client.servlets.template-extension";
	public static final String	APP_TEMPLATE_GROUP_SEPARATOR		= "com.brimeria.client.servlets.template-group-separator";
	public static final String	REQUEST_CHARACTER_ENCODING			= "com.brimeria.client.servlets.request-encoding";
	public static final String	APP_LOGGING							= "com.brimeria.client.servlets.logging";
	public static final String	APP_DISPATCHER_LIST					= "com.brimeria.client.servlets.dispatcher-list";
	public static final String	APP_MODEL_PREFIX					= "com.brimeria.client.servlets.model-prefix";


	// BaseDispatcher
	public static final String	ITEM								= "requestItem";
	/**
	 * The dispatchers read these names as request attributes. VIEW and GROUP are read as Strings
	 * and passed to the JSP cascade lookup.
	 */
	public static final String	TYPE								= "requestType";
	public static final String	GROUP								= "requestGroup";
	/**
	 * When the CMC action returns no page, the dispatchers use the VIEW value itself as the page
	 * name.
	 */
	public static final String	VIEW								= "requestView";
	public static final String	VERSION								= "requestVersion";
	/**
	 * ItemDispatcher reads TYPEID as a String type name. It only replaces that name when
	 * TYPE_SYSTEMID is also present.
	 */
	public static final String	ITEMID								= "requestItemID";
	public static final String	TYPEID								= "requestTypeID";
	/**
	 * The two system-id attributes must hold Integer values. ItemDispatcher casts them directly,
	 * so any other type fails with ClassCastException.
	 */
	public static final String	ITEM_SYSTEMID						= "requestItemSystemId";
	public static final String	TYPE_SYSTEMID						= "requestTypeSystemId";

	public static final String	CMC_ACTION							= "cmcaction";
	public static final String	CMC_JSP								= "jsp";
		
    public static final String  CMC_FAIL_MSG_ID                     = "failMsgId";
    /**
     * The value includes the trailing underscore, so a name built from it is the prefix followed
     * directly by a suffix, with no extra separator.
     */
    public static final String  CMC_INPUT_PREFIX                    = "cmcinputprefix_";

	public static final String	CMC_TZ_OFFSET						= "tzoffset";
	public static final String	CMC_TZ_USEDST						= "usedst";
	public static final String	CMC_USERS_TIMEZONE					= "cmcusertimezone";

	// Model constants

	// ModelView parameter
	public static final String	MODEL_VIEW_PARAM					= "view";
	/**
	 * These are the short parameter names as they appear in a model URL. They differ from the
	 * "request..." attribute names above, so do not use one set for the other.
	 */
	public static final String	MODEL_VERSION_PARAM					= "version";
	public static final String	MODEL_GROUP_PARAM					= "group";
	public static final String	MODEL_IMAGE_MANIPULATION_PARAM		= "imageManipulation";

	// Model branches

	public static final String	MODEL_ITEM_BRANCH					= "items";
	/**
	 * Branch names are literal strings. Most are plural, but "status" and "resource" are not, so
	 * never derive a value from a pattern. The dispatchers hard-code the same strings as their JSP
	 * directory names (items, hosts, locales, sites, status), so changing a value here does not
	 * move those directories.
	 */
	public static final String	MODEL_HOST_BRANCH					= "hosts";
	public static final String	MODEL_USER_BRANCH					= "users";
	public static final String	MODEL_TYPE_BRANCH					= "types";
	public static final String	MODEL_GROUP_BRANCH					= "groups";
	public static final String	MODEL_VIEW_BRANCH					= "views";
	public static final String	MODEL_COLLECTION_BRANCH				= "collections";
	public static final String	MODEL_INDEX_BRANCH					= "indexes";
	public static final String	MODEL_SITE_BRANCH					= "sites";
	public static final String	MODEL_STATUS_BRANCH					= "status";
	public static final String	MODEL_TRANSFER_BRANCH				= "transfers";
	public static final String	MODEL_TEMPLATE_BRANCH				= "templates";
	public static final String	MODEL_COMPONENT_BRANCH				= "components";
	public static final String	MODEL_COMPONENT_CATEGORY_BRANCH		= "componentcategories";
	public static final String	MODEL_LOCALE_BRANCH					= "locales";
	public static final String	MODEL_RESOURCE_BRANCH				= "resource";

	public static final String	MODEL_SYSTEMID_PREFIX				= "$";

	// The rest of the parms to a model URL are just variables in the URL, ie.
	// name=themes&view=core&group=ViewsMgmt;

	public static final String	TEMPLATE_ID_PARAM					= "TemplateID";

	/**
	 * A field of this object type will be interpreted as a link to a Content
	 * Item
	 */
	public static final String	APP_CONTENT_REFERENCE_OBJECT_TYPE_NAME	= "com.brimeria.client.servlets.content-reference-type-name";
	public static final String	CONTENT_ITEM_LINK					= "ms:contentRef";
	public static final String	CONTENT_RECORD_MAPPING_KEY			= "ms-view:";

	/**
	 * A field of this object type will be interpreted as a link to a Template
	 */
	public static final String	APP_TEMPLATE_REF_TYPE_NAME			= "com.brimeria.client.servlets.template-ref-type-name";
	/**
	 * The specific name/path of the single attribute responsible for
	 * mediasurface template editing
	 */
	public static final String	APP_PRESENTATION_TEMPLATE_FIELD_NAME	= "templateRef";

	// Transfer specific attribute
	public static final String	TRANSFER_TARGET						= "com.brimeria.client.servlets.transfer-target";
	public static final String	TRANSFER_ITEMTREE					= "com.brimeria.client.servlets.transfer-itemtree";

	// Image transformation requests
	// Cannot have both uniform scale, and ( x or y ) scale factors declared
	// together
	public static final String	IMAGE_UNIFORM_SCALE					= "uniformScale"; // Must be 0 - 1.0 combined

	public static final String	IMAGE_XAXIS_SCALE_FACTOR			= "scaleX"; // Must be 0 - 1.0
	public static final String	IMAGE_YAXIS_SCALE_FACTOR			= "scaleY"; // Must be 0 - 1.0

	public static final String	IMAGE_XAXIS_PIXEL_SCALE				= "pixelsX"; // A relative number
	public static final String	IMAGE_YAXIS_PIXEL_SCALE				= "pixelsY"; // A relative number
	public static final String	IMAGE_MAINTAIN_RATIO_PIXEL_SCALE	= "maintainRatio"; // Must be "true" or "false"

	// Cannot cut along X and Y axis and perform proportional scale all together. If
	// all present, cut operation cancelled
	// Cannot perform proportional scale unless scale along both x=y axis is
	// requested
	public static final String	IMAGE_CUT_XAXIS_START				= "cutX"; // Pixels to offset/shave off original image
	                                                                        // horizontal left axis end
	public static final String	IMAGE_CUT_YAXIS_START				= "cutY"; // Pixels to offset/shave off original image
	                                                                        // vertical top end

	public static final String	IMAGE_CUT_WIDTH						= "cutWidth"; // Pixels to offset/shave off original image
																			// horizontal right axis end
	public static final String	IMAGE_CUT_HEIGHT					= "cutHeight"; // Pixels to offset/shave off original image
																			// vertical bottom end

	public static final String	IMAGE_FILE_FORMAT					= "fileFormat"; // Can only be specific values eg. "JPG",
																			// "GIF" "PNG" e.t.c
	public static final String	IMAGE_COMPRESSION					= "compression"; // Must be "true" or "false"
	public static final String	IMAGE_COMPRESSION_QUALITY			= "quality"; // Must be 0 - 1.0 defines compression level

	
    public final static String	IN_SITU_EDITING						= "ms-in-situ-editing";

    public final static String	RESOLVE_LINKS						= "resolveLinks";
    public final static String  TO_DO_LIST                          = "ms:todo";
    
    public static final String  WJ_INJECT_FILE                      = "wj-inject-file";
}
