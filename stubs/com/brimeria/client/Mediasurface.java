/*
 * Stand-in for the content server's client library: not the real product. A plain in-memory
 * server loaded from the content file that the system property "mediasurface.content" names.
 * It is also the licence server, and it grants no module.
 */
package com.brimeria.client;

import com.brimeria.datatypes.HostKey;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.SearchKey;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.datatypes.SiteKey;
import com.brimeria.datatypes.TransferKey;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.general.AuthenticationException;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.SecurityContextNotFoundException;
import com.brimeria.general.TransferConfigException;
import com.brimeria.general.ViewNotFoundException;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import com.brimeria.general.SearchException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class Mediasurface {
    public static final String CONTENT_PROPERTY = "mediasurface.content";

    /** A login on the server. */
    static final class Session {
        final StoredUser user;
        final boolean offline;
        boolean adminMode;

        Session(StoredUser user, boolean offline) {
            this.user = user;
            this.offline = offline;
        }
    }

    private Content content;
    private final Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());

    public void init(String url, String factoryClass) throws InitException, ConnectionException {
        String path = System.getProperty(CONTENT_PROPERTY);
        if (path == null)
            throw new InitException("No content file: set the system property " + CONTENT_PROPERTY);
        try {
            content = Content.load(new File(path));
        } catch (IOException e) {
            throw new ConnectionException("Cannot read the content file " + path + ": " + e.getMessage());
        }
    }

    public void init(String url, String serverName, int serverPort, String factoryClass) throws InitException, ConnectionException {
        init(url, factoryClass);
    }

    public boolean isConnected() {
        return content != null;
    }

    /** The licence answer: no module is licensed. */
    public boolean hasModuleAccess(int module) throws ResourceException {
        return false;
    }

    public SecurityContextHandle secureLogin(String userName, String password) throws AuthenticationException, ResourceException {
        return secureLogin(userName, password, false);
    }

    public SecurityContextHandle secureLogin(String userName, String password, boolean offline) throws AuthenticationException, ResourceException {
        for (StoredUser user : connected().users.values()) {
            if (user.name.equals(userName) && user.password.equals(password)) {
                String id = UUID.randomUUID().toString();
                sessions.put(id, new Session(user, offline));
                return new SecurityContextHandle(id);
            }
        }
        throw new AuthenticationException("Invalid user name or password for " + userName);
    }

    public void logout(SecurityContextHandle ctx) throws ResourceException {
        sessions.remove(ctx.getSessionId());
    }

    public boolean inOfflineMode(SecurityContextHandle ctx) throws AuthorizationException, ResourceException {
        return session(ctx).offline;
    }

    public void setAdminMode(SecurityContextHandle ctx, boolean adminMode) throws AuthorizationException, ResourceException {
        session(ctx).adminMode = adminMode;
    }

    public IHost getHost(SecurityContextHandle ctx, String hostName) throws AuthorizationException, ResourceException {
        StoredHost host = connected().findHost(hostName);
        if (host == null)
            throw new ResourceException("No host " + hostName);
        return host;
    }

    public IItem getItem(SecurityContextHandle ctx, ItemKey key) throws AuthorizationException, ResourceException {
        StoredItem item = connected().items.get(Integer.valueOf(key.getIntKey()));
        if (item == null)
            throw new ResourceException("No item " + key);
        return readable(ctx, item);
    }

    /**
     * Finds an item by its URL, "//host:port/path" with an optional "http:" in front. With
     * withParameters, a "view" query parameter must name a view of the item's site, and a
     * "version" one gives the item as it was at that version (getFromOriginal).
     */
    public IItem getItem(SecurityContextHandle ctx, String url, boolean withParameters) throws AuthorizationException, ResourceException {
        String rest = url.startsWith("http:") ? url.substring(5) : url;
        if (!rest.startsWith("//"))
            throw new ResourceException("Not an item URL: " + url);
        rest = rest.substring(2);
        String query = null;
        int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        int slash = rest.indexOf('/');
        String path = slash < 0 ? "/" : rest.substring(slash);
        IHost host = getHost(ctx, slash < 0 ? rest : rest.substring(0, slash));
        StoredItem item = connected().findByPath((StoredHost) host, path);
        if (item == null)
            throw new ResourceException("No item at " + url);
        String version = null;
        if (withParameters && query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("view=") && item.site.findView(pair.substring(5)) == null)
                    throw new ViewNotFoundException("No view " + pair.substring(5) + " in site " + item.site.name);
                if (pair.startsWith("version="))
                    version = pair.substring(8);
            }
        }
        if (version != null)
            return getFromOriginal(ctx, item.key, Integer.parseInt(version));
        return readable(ctx, item);
    }

    private Content connected() throws ResourceException {
        if (content == null)
            throw new ResourceException("Not connected");
        return content;
    }

    private Session session(SecurityContextHandle ctx) throws SecurityContextNotFoundException {
        Session session = ctx == null ? null : sessions.get(ctx.getSessionId());
        if (session == null)
            throw new SecurityContextNotFoundException("No such security context: " + ctx);
        return session;
    }

    /** The item, when the user of the context may read it (StoredItem.readableBy). */
    private StoredItem readable(SecurityContextHandle ctx, StoredItem item) throws AuthorizationException {
        Session caller = ctx == null ? null : sessions.get(ctx.getSessionId());
        content.caller.set(caller == null ? null : caller.user.name);
        if (item.readableBy(content.caller.get()))
            return item;
        if (ctx == null)
            throw new AuthorizationException("Item " + item.key + " is not public");
        session(ctx); // an unknown context is reported as such
        throw new AuthorizationException("User may not read item " + item.key);
    }

    /** The user of the security context; without one, the guest: the user record with id -2. */
    public IUser getUser(SecurityContextHandle ctx) throws AuthorizationException, ResourceException {
        if (ctx == null) {
            StoredUser guest = connected().users.get(Integer.valueOf(GUEST_USER_ID));
            if (guest == null)
                throw new SecurityContextNotFoundException("No security context and no guest user");
            return guest;
        }
        return session(ctx).user;
    }

    private static final int GUEST_USER_ID = -2;

    public void init(String url) throws InitException, ConnectionException {
        init(url, null);
    }

    /** getItem(ctx, url, false). */
    public IItem getItem(SecurityContextHandle ctx, String url) throws AuthorizationException, ResourceException {
        return getItem(ctx, url, false);
    }

    public ILocale[] getLocales(SecurityContextHandle ctx) throws AuthorizationException, ResourceException {
        return connected().locales.values().toArray(new ILocale[0]);
    }

    public IType getType(SecurityContextHandle ctx, TypeKey key) throws AuthorizationException, ResourceException {
        StoredType type = connected().types.get(Integer.valueOf(key.getIntKey()));
        if (type == null)
            throw new ResourceException("No type " + key);
        return type;
    }

    public IHost getHost(SecurityContextHandle ctx, HostKey key) throws AuthorizationException, ResourceException {
        StoredHost host = connected().hosts.get(Integer.valueOf(key.getIntKey()));
        if (host == null)
            throw new ResourceException("No host " + key);
        return host;
    }

    /** The sites the user works on: every site, each fetched for the user. */
    public ISite[] getAvailableSites(SecurityContextHandle ctx) throws AuthorizationException, ResourceException {
        StoredUser user = session(ctx).user;
        ISite[] sites = new ISite[connected().sites.size()];
        int i = 0;
        for (StoredSite site : content.sites.values())
            sites[i++] = site.forUser(user, content);
        return sites;
    }

    /** A copy of the properties stored under the category; empty when there are none. */
    public Properties getProperties(SecurityContextHandle ctx, String category) throws AuthorizationException, ResourceException {
        Properties stored = connected().properties.get(category);
        Properties copy = new Properties();
        if (stored != null)
            copy.putAll(stored);
        return copy;
    }

    public void setProperties(SecurityContextHandle ctx, String category, Properties values) throws AuthorizationException, ResourceException {
        session(ctx);
        Properties copy = new Properties();
        copy.putAll(values);
        connected().properties.put(category, copy);
    }

    /** A copy of the saved search, if it belongs to the site (or to none) and is public or the user's own. */
    public IStoredSearch getItemSearch(SecurityContextHandle ctx, SearchKey key, SiteKey site) throws AuthorizationException, ResourceException {
        StoredSearch stored = connected().searches.get(Integer.valueOf(key.getIntKey()));
        if (stored == null || (stored.site != 0 && stored.site != site.getIntKey()))
            throw new ResourceException("No saved search " + key + " in site " + site);
        if (!stored.isPublic && !session(ctx).user.name.equals(stored.owner))
            throw new AuthorizationException("Saved search " + key + " belongs to another user");
        return stored.copy();
    }

    /** A new saved search of the user's, tied to no site; saveChanges stores it. */
    public IStoredSearch createStoredItemSearch(SecurityContextHandle ctx, ItemSearch search, String name, Object owner, boolean isPublic,
        String description) throws AuthorizationException, ResourceException {
        StoredSearch created = new StoredSearch(connected(), 0);
        created.owner = session(ctx).user.name;
        created.name = name;
        created.description = description;
        created.isPublic = isPublic;
        created.search = search;
        return created;
    }

    /** The item as it was at the version. */
    public IItem getFromOriginal(SecurityContextHandle ctx, ItemKey original, int version) throws AuthorizationException, ResourceException {
        StoredItem item = (StoredItem) getItem(ctx, original);
        StoredItem old = item.atVersion(version);
        if (old == null)
            throw new ResourceException("Item " + original + " has no version " + version);
        return old;
    }

    public Object getResource(SecurityContextHandle ctx, TransferKey key) throws AuthorizationException, ResourceException {
        StoredTransfer transfer = connected().transfers.get(Integer.valueOf(key.getIntKey()));
        if (transfer == null)
            throw new ResourceException("No transfer " + key);
        return transfer;
    }

    /** The licence answer for asset transfer: no user has access to the module. */
    public void validateTransferProperties(SecurityContextHandle ctx, boolean checkSource, boolean checkTarget)
        throws AuthorizationException, ResourceException {
        throw new AuthorizationException("User " + session(ctx).user.name + " does not have access to the Asset Transfer module");
    }

    /**
     * The transfer, or null if there is none with the key. A transfer that names no target
     * server fails with a TransferConfigException as the cause.
     */
    public ITransfer getTransfer(SecurityContextHandle ctx, TransferKey key) throws AuthorizationException, ResourceException {
        session(ctx);
        StoredTransfer transfer = connected().transfers.get(Integer.valueOf(key.getIntKey()));
        if (transfer != null && transfer.target == null) {
            ResourceException e = new ResourceException("Transfer " + transfer.name + " cannot be read");
            e.initCause(new TransferConfigException("Transfer " + transfer.name + " names no target server"));
            throw e;
        }
        return transfer;
    }

    /** The type of that name in the site; null when the site has none. */
    public IType getType(SecurityContextHandle ctx, String name, SiteKey site) throws AuthorizationException, ResourceException {
        for (StoredType type : connected().types.values())
            if (type.name.equals(name) && type.site.getKey().equals(site))
                return type;
        return null;
    }

    /**
     * A new item of the type, bound nowhere and held apart from the stored items until its first
     * saveChanges; its system id is one above the highest given so far. The callers pass a null parent.
     */
    public IItem createItem(SecurityContextHandle ctx, TypeKey typeKey, String fullName, Object parent, ISite site) throws AuthorizationException, ResourceException {
        Content content = connected();
        StoredType type = (StoredType) getType(ctx, typeKey);
        int id;
        synchronized (content.items) {
            id = ++content.lastItemId;
        }
        StoredItem item = new StoredItem(content, id, type, site == null ? type.site : (StoredSite) site, new HashSet<String>());
        item.fullName = fullName;
        item.updateDate = new Date();
        item.isNew = true;
        item.editor = session(ctx).user.name;
        return item;
    }

    /** The system property that names the folder the stand-in's mail goes to. */
    public static final String MAIL_PROPERTY = "mediasurface.mail";

    private static final java.util.regex.Pattern MAIL_ADDRESS =
        java.util.regex.Pattern.compile("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*");

    /**
     * Sends a message: the sender must be one address and the recipients a comma list of at least
     * one; each address is local@domain. The message (headers, a blank line, the body in the
     * character set, UTF-8 if none) is written as a new file message-*.eml in the folder that the
     * system property mediasurface.mail names. Without a context the guest sends.
     */
    public void sendMail(SecurityContextHandle ctx, String sender, String recipients, String subject, String contentType, String body,
        String characterSet) throws AuthorizationException, ResourceException, com.brimeria.general.MailException {
        if (ctx != null)
            session(ctx);
        checkMailAddress(sender, "sender");
        if (recipients == null || recipients.trim().length() == 0)
            throw new com.brimeria.general.MailAddressException("No recipient");
        StringBuilder to = new StringBuilder();
        for (String recipient : recipients.split(",")) {
            checkMailAddress(recipient.trim(), "recipient");
            to.append(to.length() == 0 ? "" : ", ").append(recipient.trim());
        }
        java.nio.charset.Charset charset;
        try {
            charset = characterSet == null ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(characterSet);
        } catch (IllegalArgumentException e) {
            throw new com.brimeria.general.MailException("Unknown character set " + characterSet);
        }
        String folder = System.getProperty(MAIL_PROPERTY);
        if (folder == null)
            throw new com.brimeria.general.MailSendFailedException("No mail folder: set the system property " + MAIL_PROPERTY);
        String message = "From: " + sender + "\r\nTo: " + to + "\r\nSubject: " + (subject == null ? "" : subject)
            + "\r\nContent-Type: " + contentType + "; charset=" + charset.name() + "\r\n\r\n" + body;
        try {
            java.nio.file.Path dir = java.nio.file.Files.createDirectories(java.nio.file.Paths.get(folder));
            java.nio.file.Files.write(java.nio.file.Files.createTempFile(dir, "message-", ".eml"), message.getBytes(charset));
        } catch (IOException e) {
            throw new com.brimeria.general.MailSendFailedException("Cannot write to the mail folder " + folder + ": " + e.getMessage());
        }
    }

    private static void checkMailAddress(String address, String role) throws com.brimeria.general.MailAddressException {
        if (address == null || !MAIL_ADDRESS.matcher(address).matches())
            throw new com.brimeria.general.MailAddressException("Not a mail address for the " + role + ": " + address);
    }

    /** The item whose first version has the key: the stand-in keeps all versions of an item under its key, so the item itself. */
    public IItem getFromOriginal(SecurityContextHandle ctx, ItemKey original) throws AuthorizationException, ResourceException {
        return getItem(ctx, original);
    }

    /** The first page of each search run, under its result session id. */
    private final Map<Long, SearchResultPage> searchResults = Collections.synchronizedMap(new HashMap<Long, SearchResultPage>());
    private final AtomicLong lastSearch = new AtomicLong();

    /** The site of that name, for the user; null when there is none. */
    public ISite getSite(SecurityContextHandle ctx, String name) throws AuthorizationException, ResourceException {
        for (StoredSite site : connected().sites.values())
            if (site.name.equals(name))
                return site.forUser(ctx == null ? null : session(ctx).user, content);
        return null;
    }

    /** Runs the search over the items the user may read and keeps its hits; the first page. */
    public SearchResultPage search(SecurityContextHandle ctx, ISearchInfo info) throws AuthorizationException, ResourceException {
        ItemSearch search = (ItemSearch) info;
        StoredUser user = (StoredUser) getUser(ctx);
        List<SearchResult> hits = search.run(connected(), user);
        Long id = Long.valueOf(lastSearch.incrementAndGet());
        SearchResultPage first = new SearchResultPage(hits, new SearchResultPageKey(search.siteKey(), user.getKey(), id.longValue(), 1), search.perPage());
        searchResults.put(id, first);
        return first;
    }

    /** A page of a search run before by the same user. */
    public SearchResultPage getSearchPage(SecurityContextHandle ctx, SearchResultPageKey key) throws AuthorizationException, ResourceException {
        SearchResultPage first = searchResults.get(Long.valueOf(key.getSessionId()));
        if (first == null)
            throw new SearchException("No search results " + key.getSessionId());
        if (!getUser(ctx).getKey().equals(key.getUserKey()))
            throw new AuthorizationException("The search results " + key.getSessionId() + " belong to another user");
        if (key.getPageNumber() < 1 || key.getPageNumber() > first.getTotalPageCount())
            throw new SearchException("No page " + key.getPageNumber() + " of search results " + key.getSessionId());
        return first.turnTo(key);
    }
}
