package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the stand-in gateway holds, in memory: accounts, their folders and messages, read from
 * plain data files (stubs/mail.txt shows the format), plus the hooks tests use to read and change
 * it. Lines "key: value"; "#" starts a comment line; a block starts with
 * "[account LOGIN]" or "[message LOGIN FOLDER]"; in a message block "body:" takes every line
 * after it up to the next block. Top-level keys: terms, page.
 */
public final class MailData {

    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** The terms of use every account has to accept. */
    public String terms = "";
    /** Messages per mailbox page. */
    public int pageSize = 10;
    /** Messages sent to addresses that no account here has: "address: subject". */
    public final List<String> outbound = new ArrayList<String>();
    private long lastId;

    public static final class Account {
        public String login, password, passcode = "", name = "", email = "", notification = "all";
        /** The provider type, as the client numbers it (its record field 0). */
        public String type = "0";
        public boolean termsAccepted = true, passcodeVerified;
        public final List<Folder> folders = new ArrayList<Folder>();

        /** The password, or the password followed by "/" and a passcode. */
        boolean passwordMatches(String given) {
            int slash = given.lastIndexOf('/');
            return password.equals(given) || slash > 0 && password.equals(given.substring(0, slash));
        }

        /** An account with a passcode wants it once, after the password: "password/123456". */
        boolean passcodeMatches(String given) {
            if (passcode.length() == 0 || passcodeVerified) {
                return true;
            }
            passcodeVerified = given.endsWith("/" + passcode) && password.equals(given.substring(0, given.length() - passcode.length() - 1));
            return passcodeVerified;
        }

        public Folder folder(String id) {
            for (Folder f : folders) {
                if (f.id.equalsIgnoreCase(id)) {
                    return f;
                }
            }
            return null;
        }

        /** The folder of a function: inbox, sent, draft, trash, spam... */
        public Folder folderOf(String function) {
            for (Folder f : folders) {
                if (f.function.equals(function)) {
                    return f;
                }
            }
            return null;
        }
    }

    public static final class Folder {
        public final String id, function;
        public final List<Mail> mails = new ArrayList<Mail>();

        Folder(String id, String function) {
            this.id = id;
            this.function = function;
        }

        public Mail find(String id) {
            for (Mail m : mails) {
                if (m.id.equals(id)) {
                    return m;
                }
            }
            return null;
        }

        List<Mail> newestFirst() {
            List<Mail> sorted = new ArrayList<Mail>(mails);
            Collections.sort(sorted, Comparator.comparingLong((Mail m) -> number(m.id)).reversed());
            return sorted;
        }
    }

    public static final class Mail {
        public String id, fromName = "", fromAddress = "", subject = "", date = "", body = "";
        public List<String[]> to = new ArrayList<String[]>(), cc = new ArrayList<String[]>(), bcc = new ArrayList<String[]>();
        public boolean seen, answered, flagged;
        public List<Attachment> attachments = new ArrayList<Attachment>();

        Mail copy(String newId, boolean seen) {
            Mail m = new Mail();
            m.id = newId;
            m.fromName = fromName;
            m.fromAddress = fromAddress;
            m.subject = subject;
            m.date = date;
            m.body = body;
            m.to = to;
            m.cc = cc;
            m.bcc = bcc;
            m.seen = seen;
            m.attachments = new ArrayList<Attachment>(attachments);
            return m;
        }
    }

    public static final class Attachment {
        public String id, name, mime;
        public byte[] data;

        Attachment copy(String newId) {
            Attachment a = new Attachment();
            a.id = newId;
            a.name = name;
            a.mime = mime;
            a.data = data;
            return a;
        }
    }

    // ---- hooks for tests

    public synchronized Account account(String login) {
        return login == null ? null : accounts.get(login.toLowerCase());
    }

    public synchronized Account accountByEmail(String address) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(address)) {
                return a;
            }
        }
        return null;
    }

    /** The messages of an account's folder, newest first. */
    public synchronized List<Mail> messages(String login, String folder) {
        return account(login).folder(folder).newestFirst();
    }

    /** Hands the gateway an inbound message for an account's Inbox; gives its id. */
    public synchronized String deliver(String login, String fromName, String fromAddress, String subject, String body) {
        Account a = account(login);
        Mail m = new Mail();
        m.id = nextId();
        m.fromName = fromName;
        m.fromAddress = fromAddress;
        m.subject = subject;
        m.body = body;
        m.to.add(new String[] {a.name, a.email});
        m.date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
        a.folderOf("inbox").mails.add(m);
        return m.id;
    }

    synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    static long number(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    // ---- the data file

    public static MailData load(String... files) throws IOException {
        MailData d = new MailData();
        for (String file : files) {
            d.read(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
        }
        return d;
    }

    private void read(List<String> lines) {
        Account account = null;
        Mail mail = null;
        StringBuilder body = null;
        for (String line : lines) {
            if (line.startsWith("[") && line.trim().endsWith("]")) {
                finish(mail, body);
                body = null;
                mail = null;
                account = null;
                String[] w = line.trim().substring(1, line.trim().length() - 1).trim().split("\\s+");
                if (w[0].equals("account")) {
                    account = new Account();
                    account.login = w[1].toLowerCase();
                    for (String f : "Inbox inbox,Sent sent,Drafts draft,Trash trash,Spam spam".split(",")) {
                        account.folders.add(new Folder(f.split(" ")[0], f.split(" ")[1]));
                    }
                    accounts.put(account.login, account);
                } else {
                    mail = new Mail();
                    mail.id = nextId();
                    account(w[1]).folder(w[2]).mails.add(mail);
                }
                continue;
            }
            if (body != null) {
                body.append(line).append("\r\n");
                continue;
            }
            if (line.trim().length() == 0 || line.startsWith("#") || line.indexOf(':') < 0) {
                continue;
            }
            String key = line.substring(0, line.indexOf(':')).trim();
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (mail != null) {
                mailField(mail, key, value);
                if (key.equals("body")) {
                    body = new StringBuilder();
                }
            } else if (account != null) {
                accountField(account, key, value);
            } else if (key.equals("terms")) {
                terms = value;
            } else if (key.equals("page")) {
                pageSize = Integer.parseInt(value);
            }
        }
        finish(mail, body);
    }

    private static void finish(Mail mail, StringBuilder body) {
        if (mail != null && body != null) {
            mail.body = body.toString().replaceAll("(\r\n)+$", "\r\n");
        }
    }

    private static void accountField(Account a, String key, String value) {
        if (key.equals("password")) {
            a.password = value;
        } else if (key.equals("passcode")) {
            a.passcode = value;
        } else if (key.equals("name")) {
            a.name = value;
        } else if (key.equals("email")) {
            a.email = value;
        } else if (key.equals("notification")) {
            a.notification = value;
        } else if (key.equals("type")) {
            a.type = value;
        } else if (key.equals("terms")) {
            a.termsAccepted = value.equals("accepted");
        } else if (key.equals("folder")) {
            a.folders.add(new Folder(value.split("\\s+")[0], value.split("\\s+")[1]));
        }
    }

    private static void mailField(Mail m, String key, String value) {
        if (key.equals("from")) {
            String[] r = address(value);
            m.fromName = r[0];
            m.fromAddress = r[1];
        } else if (key.equals("to") || key.equals("cc") || key.equals("bcc")) {
            List<String[]> list = key.equals("to") ? m.to : key.equals("cc") ? m.cc : m.bcc;
            for (String one : value.split(",")) {
                if (one.trim().length() > 0) {
                    list.add(address(one));
                }
            }
        } else if (key.equals("subject")) {
            m.subject = value;
        } else if (key.equals("date")) {
            m.date = value;
        } else if (key.equals("seen")) {
            m.seen = value.equals("true");
        } else if (key.equals("answered")) {
            m.answered = value.equals("true");
        } else if (key.equals("flagged")) {
            m.flagged = value.equals("true");
        } else if (key.equals("attachment")) {
            String[] w = value.split(";", 3);
            Attachment a = new Attachment();
            a.id = String.valueOf(m.attachments.size() + 1);
            a.name = w[0].trim();
            a.mime = w.length > 1 ? w[1].trim() : "application/octet-stream";
            a.data = (w.length > 2 ? w[2].trim() : "").getBytes(StandardCharsets.UTF_8);
            m.attachments.add(a);
        }
    }

    /** "Ann Smith <ann@example.org>" gives {"Ann Smith", "ann@example.org"}. */
    static String[] address(String s) {
        s = s.trim();
        int lt = s.indexOf('<');
        if (lt < 0) {
            return new String[] {s, s};
        }
        String address = s.substring(lt + 1, s.indexOf('>', lt) < 0 ? s.length() : s.indexOf('>', lt)).trim();
        String name = s.substring(0, lt).trim();
        return new String[] {name.length() == 0 ? address : name, address};
    }
}
