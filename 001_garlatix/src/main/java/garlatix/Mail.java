package garlatix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;

/**
 * Envoi de courriels via un serveur SMTP.
 * Permet d'envoyer des messages uniquement en texte ou en HTML, ou en
 * HTLM avec des images attachées, utilisables dans le contenu HTML, ou
 * avec des fichiers quelconques attachés.
 * 
 * Les messages peuvent être envoyés en mode bloquant ou asynchrone.
 * 
 * Pour le moment pas d'authentification auprès du serveur SMTP.
 */
public class Mail extends Thread {

    /** Servlet pour les journaux, null si pas utilisé */
    private HttpServlet servlet;

    /** Nom de la machine envoyant le message (SMTP helo) */
    private String machine;

    /** Nom du serveur SMTP */
    private String serveurSMTP;
    private int port;
    
    /** Expéditeur (from) */
    private String envoyeur;
    
    /** Destinataire (to) */
    private String destinataire;
    
    /** Adresse email de réponse, null si inutile (reply-to) */
    private String repondreA;

    /** Sujet du message, valide si definirMessage() a été appelé */
    private String sujet;
    
    /** Contenu HTML du message, valide si definirMessage() a été appelé */
    private String message;
    
    /** Message au format HTML (true) ou texte (false) */
    private boolean html;
    
    /** Texte alternatif pour le contenu HTML, null si on n'est pas en HTML avec secours en texte */
    private String texte;
    
     /** Fichier attaché au format quelconque (image, pdf, ...), null si aucun */
    private FichierAttache fAttache;
   
    /** Liste de fichiers attachés (images) au contenu HTML, null si aucun */
    private ArrayList<FichierAttache> listeAttachesHTML;


    /** Séparateurs de messages du mail (format MIME), indique un changement de format */
    private static final String separateur1 = "AaB03x";
    private static final String separateur2 = "AaB03y";
    private static final String separateur3 = "AaB03z";

    /** Encodage des caractères des messages texte envoyés */
    private static final String encodageMail = "UTF-8";

    /**
     * Constructeur du mail.
     * Pour le moment il n'y a pas d'authentification sur le serveur SMTP.
     * @param servlet servlet utilisé pour les messages d'erreur sur la console de log,
     *                ou null pour utiliser System.err
     * @param machine nom de la machine d'où sort le message (doit exister)
     * @param serveurSMTP nom ou adresse IP du serveur SMTP
     * @param port numéro de port (en général 25)
     * @param envoyeur adresse email de l'expéditeur
     * @param destinataire adresse email du destinataire
     * @param repondreA adresse email pour la réponse au message (ou null si même que "envoyeur")
     */
    public Mail(HttpServlet servlet, String machine, String serveurSMTP, int port,
                String envoyeur, String destinataire, String repondreA) {
        this.servlet = servlet;
        this.machine = machine;
        this.serveurSMTP = serveurSMTP;
        this.port = port;
        this.envoyeur = envoyeur;
        this.destinataire = destinataire;
        this.repondreA = repondreA;
        this.sujet = null;
        this.message = null;
        this.html = false;
        this.texte = null;
        this.fAttache = null;
        this.listeAttachesHTML = null;
    }
    
    /**
     * Attache un message en texte.
     * @param sujet sujet du message
     * @param message contenu du message
     */
    public void definirMessage(String sujet, String message) {
        definirMessage(sujet, message, false);
    }
        
    /**
     * Attache un message (en texte ou HTML).
     * @param sujet sujet du message
     * @param message contenu du message
     * @param html message au format HTML (true) ou texte (false)
     */
    public void definirMessage(String sujet, String message, boolean html) {
        // Null subject and body become empty strings, so later calls can use them without a null
        // check.
        if (sujet == null)
            this.sujet = "";
        else
            this.sujet = sujet;
        if (message == null)
            this.message = "";
        else
            this.message = message;
        this.html = html;
    }

    /**
     * Attache un texte alternatif au message HTML (en fallback).
     * Cette méthode est sans effet si le message est en texte.
     * Le texte alternatif est facultatif pour les messages HTML.
     * @param texte la version texte (fallback) du message HTML
     */
    public void definirTexteAlternatif(String texte) {
        this.texte = texte;
    }
   
    /**
     * Attache un fichier quelconque au message.
     * @param nom nom du fichier, sans répertoire
     * @param contenu flux d'octets lus dans le fichier
     * @param mime type MIME du fichier (ou null si inconnu)
     */
    public void ajouterFichierAttache(String nom, InputStream contenu, String mime) {
        // Only one general attachment is kept, and each call replaces the previous one.
        fAttache = new FichierAttache(null, nom, contenu, mime);
    }

    /**
     * Attache un fichier au contenu HTML.
     * @param cid identifiant du contenu (corresponds à cid: dans le code HTML)
     * @param nom nom du fichier, sans répertoire
     * @param contenu flux d'octets lus dans le fichier
     * @param mime type MIME du fichier (ou null si inconnu)
     */
    public void ajouterFichierAttacheHTML(String cid, String nom, InputStream contenu, String mime) {
        if (listeAttachesHTML == null)
            listeAttachesHTML = new ArrayList<FichierAttache>();
        listeAttachesHTML.add(new FichierAttache(cid, nom, contenu, mime));
    }
    

    /**
     * Classe interne décrivant un fichier attaché au mail.
     */
    class FichierAttache {
        public String cid;
        public String nom;
        public InputStream contenu;
        public String mime;

        /**
         * Constructeur d'un fichier attaché.
         * @param cid identifiant de contenu (pour le contenu HTML), ou null
         * @param nom nom du fichier, sans répertoire
         * @param contenu flux contenant le fichier
         * @param mime type MIME du fichier, null si inconnu
         */
        public FichierAttache(String cid, String nom, InputStream contenu, String mime) {
            this.cid = cid;
            this.nom = nom;
            this.contenu = contenu;
            // An unknown type falls back to application/octet-stream.
            this.mime = ( (mime != null) ? mime : "application/octet-stream");
        }

        /**
         * Envoyer le fichier au serveur, en mode base64.
         * @param bw flux de sortie où écrire
         */
        public void envoyer(BufferedWriter bw) throws IOException {
            // This is written without CRLF, so the next write completes the same header line. With
            // a file name it adds ";" and a folded filename* parameter. Without one it only adds
            // the line end.
            bw.write("Content-Disposition: inline");
            if (nom != null) {
                envoyerLigne(";", bw);
                envoyerLigne("\tfilename*=" + encode2184(nom), bw);
            }
            else
                envoyerLigne("", bw);
            envoyerLigne("Content-Type: " + mime + ";", bw);
            // The name parameter is always written. When nom is null, encode1522 fails on getBytes
            // with NullPointerException.
            envoyerLigne("\tname=\"" + encode1522(nom) + "\"", bw);
            if (cid != null)
                envoyerLigne("Content-Id: " + cid, bw);
            envoyerLigne("Content-Transfer-Encoding: base64", bw);
            envoyerLigne("", bw);
            // The stream is read in blocks of 32 bytes until -1 and sent as base64 with CRLF line
            // ends. The stream is read to the end and is not closed here.
            EncodeurBase64 encodeur = new EncodeurBase64(bw);
            encodeur.setFinDeLigne("\r\n");
            int length = 32;
            byte[] ch = new byte[length];
            while ((length = contenu.read(ch)) != -1) {
                encodeur.write(ch, 0, length);
            }
            encodeur.fin();
            envoyerLigne("", bw);
        }
    }

    /**
     * Envoi du courriel.
     * La méthode bloque le temps de l'envoi si le paramètre asynchrone
     * vaut false, sinon la méthode rend la main immédiatement et
     * l'envoi es fait dans un thread de M. Mail.
     * @param asynchrone envoi en mode asynchrone ?
     */
    public void envoyer(boolean asynchrone) throws IOException {
        // With asynchrone true, the send runs on this Thread. As with any Thread, start() can be
        // called only once per Mail, so an instance cannot be sent asynchronously twice. Errors in
        // that case go to the log, not to the caller.
        if (asynchrone)
            start();
        else
            envoi(false);
    }

    /** Envoi asynchrone (dans un thread) */
    @Override
    public void run() {
        try {
            envoi(true);
        }
        catch (IOException | RuntimeException ex) {
            logErreur("Mail: Erreur: " + ex.getMessage());
        }
    }
    
    
    /**
     * Envoi du courriel.
     * @param asynchrone envoi en mode asynchrone ?
     */
    private void envoi(boolean asynchrone) throws IOException {
        Socket socket = null;
        try {
            socket = new Socket(InetAddress.getByName(serveurSMTP), port);
            // A 30-second read timeout, so a server that stops answering ends in an IOException
            // instead of blocking the thread forever.
            socket.setSoTimeout(30000);
            logErreur("Mail: connection à " + serveurSMTP);
            BufferedWriter to = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), encodageMail));
            // Replies are read with the platform default charset. Only the three-digit codes and
            // the line structure are used from them.
            BufferedReader from = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String commande = "connexion";
            String reponse = lireReponse(from, commande);
            String code = codeReponse(reponse);
            if (! "220".equals(code))
                erreurReponse(commande, code, reponse);
            // Line breaks are removed from values put into commands, so a value cannot end a
            // command early or add another one.
            commande = "helo " + sansFinDeLigne(machine);
            envoyerCommande(commande, to);
            reponse = lireReponse(from, commande);
            code = codeReponse(reponse);
            if (! "250".equals(code))
                erreurReponse(commande, code, reponse);
            commande = "mail from: <" + sansFinDeLigne(envoyeur) + ">";
            envoyerCommande(commande, to);
            reponse = lireReponse(from, commande);
            code = codeReponse(reponse);
            if (! "250".equals(code))
                erreurReponse(commande, code, reponse);
            commande = "rcpt to: <" + sansFinDeLigne(destinataire) + ">";
            envoyerCommande(commande, to);
            reponse = lireReponse(from, commande);
            code = codeReponse(reponse);
            // 251 is also accepted for the recipient, besides 250.
            if (! ("250".equals(code) || "251".equals(code)))
                erreurReponse(commande, code, reponse);
            commande = "data";
            envoyerCommande(commande, to);
            reponse = lireReponse(from, commande);
            code = codeReponse(reponse);
            if (! "354".equals(code))
                erreurReponse(commande, code, reponse);
            // After 354 the headers come first, then the MIME body. The body ends with a line
            // holding only ".", which is why transformerMessage must double any dot line inside
            // the message.
            envoyerLigne("MIME-Version: 1.0", to);
            envoyerLigne("From: " + sansFinDeLigne(envoyeur), to);
            envoyerLigne("To: " + sansFinDeLigne(destinataire), to);
            if (repondreA != null) {
                envoyerLigne("Reply-To: " + sansFinDeLigne(repondreA), to);
            }
            // The subject is always written as an ISO-8859-1 Q-encoded word. sujet is null if
            // definirMessage() was never called. In that case getBytes throws
            // NullPointerException, which is not caught as an IOException.
            envoyerLigne("Subject: " + encode1522(sujet), to);
            // html, texte and the attachments decide how the MIME parts are nested. The order is:
            // alternative (text, then HTML), then mixed (HTML, then file), then related (HTML,
            // then images).
            envoyerContenu(html, message, texte, fAttache, listeAttachesHTML, to);
            envoyerLigne(".", to);
            commande = "data (fin)";
            reponse = lireReponse(from, commande);
            code = codeReponse(reponse);
            if (! "250".equals(code))
                erreurReponse(commande, code, reponse);
            commande = "quit";
            envoyerCommande(commande, to);
            reponse = lireReponse(from, commande);
            code = codeReponse(reponse);
            if (! "221".equals(code))
                erreurReponse(commande, code, reponse);
            socket.close();
            logErreur("Mail: message bien envoyé: from " + envoyeur + " to " + destinataire);
        }
        catch (IOException | RuntimeException ex) {
            // Closes the socket on any IOException or runtime error (a message never defined, an
            // attachment without a name), then rethrows so the caller still gets the error.
            if (socket != null) {
                try { socket.close(); } catch (IOException ex1) {};
            }
            throw ex;
        }
    }

    /**
     * Retire les retours à la ligne d'une valeur insérée dans une commande ou un en-tête SMTP.
     * @param s valeur à nettoyer, ou null
     * @return la valeur sans \r ni \n, ou null
     */
    private static String sansFinDeLigne(String s) {
        if (s == null)
            return null;
        return s.replace("\r", "").replace("\n", "");
    }


    /**
     * Envoyer le contenu correspondant au paramètrage donné.
     * @param html message en HTML (false si message texte pur)
     * @param message contenu envoyé
     * @param texte fallback texte si on a du HTML et qu'on veut un fallback, sinon null
     * @param fAttache fichier attaché, null si aucun
     * @param listeAttachesHTML liste d'images attachées si on a du HTML, null si aucune ou pas de HTML
     * @param bw flux où écrire le contenu
     */
    private static void envoyerContenu(boolean html, String message, String texte, FichierAttache fAttache,
                                       ArrayList<FichierAttache> listeAttachesHTML, BufferedWriter bw) throws IOException
    {
        if (html) {
            // message en HTML
            if (texte != null) {
                // avec fallback texte
                envoyerLigne("Content-type: multipart/alternative; boundary=" + separateur1, bw);
                envoyerLigne("", bw);
                envoyerLigne("--" + separateur1, bw);
                envoyerTexte(texte, bw);
                envoyerLigne("--" + separateur1, bw);
                if (fAttache != null) {
                    // joindre un fichier
                    envoyerHTMLEtAttache(message, fAttache, listeAttachesHTML, bw);
                }
                else {
                    // sans fichier attaché
                    envoyerHTML(message, listeAttachesHTML, bw);
                }
                envoyerLigne("--" + separateur1 + "--", bw);
                envoyerLigne("", bw);
            }
            else {
                // sans fallback
                if (fAttache != null)
                    envoyerHTMLEtAttache(message, fAttache, listeAttachesHTML, bw);
                else
                    envoyerHTML(message, listeAttachesHTML, bw);
            }
        }
        else {
            // message en texte
            if (fAttache != null) {
                // joindre un fichier
                envoyerTexteEtAttache(message, fAttache, bw);
            }
            else {
                // sans fichier attaché
                envoyerTexte(message, bw);
            }
        }

    }

    /**
     * Envoi du contenu en HTML avec un fichier attaché.
     * @param message message en HTML
     * @param fAttache fichier à attacher
     * @param listeAttachesHTML liste d'images attachées au contenu HTML (ou null si aucune)
     * @param bw flux où écrire le contenu
     */
    private static void envoyerHTMLEtAttache(String message, FichierAttache fAttache,
                                             ArrayList<FichierAttache> listeAttachesHTML, BufferedWriter bw) throws IOException
    {
        envoyerLigne("Content-type: multipart/mixed; boundary=" + separateur2, bw);
        envoyerLigne("", bw);
        envoyerLigne("--" + separateur2, bw);
        envoyerHTML(message, listeAttachesHTML, bw);
        envoyerLigne("--" + separateur2, bw);
        fAttache.envoyer(bw);
        envoyerLigne("--" + separateur2 + "--", bw);
    }

    /**
     * Envoi du contenu en texte avec un fichier attaché.
     * @param message message en texte
     * @param fAttache fichier à attacher
     * @param bw flux où écrire le contenu
     */
    private static void envoyerTexteEtAttache(String message, FichierAttache fAttache, BufferedWriter bw) throws IOException {
        envoyerLigne("Content-type: multipart/mixed; boundary=" + separateur2, bw);
        envoyerLigne("", bw);
        envoyerLigne("--" + separateur2, bw);
        envoyerTexte(message, bw);
        // An empty line is added after the text, before the separator.
        envoyerLigne("", bw);
        envoyerLigne("--" + separateur2, bw);
        fAttache.envoyer(bw);
        envoyerLigne("--" + separateur2 + "--", bw);
    }


    /**
     * Envoyer le contenu en texte pur, sans fichier attaché.
     * @param texte contenu à envoyer
     * @param bw flux où il faut écrire
     */
    private static void envoyerTexte(String texte, BufferedWriter bw) throws IOException {
        envoyerLigne("Content-type: text/plain;", bw);
        envoyerLigne("\tcharset=" + encodageMail, bw);
        envoyerLigne("Content-Transfer-Encoding: 8bit", bw);
        envoyerLigne("", bw);
        envoyerLigne(transformerMessage(texte), bw);
    }

    /**
     * Envoyer le contenu HTML (le message et optionnellement des images attachées).
     * @param message contenu à envoyer
     * @param listeAttaches liste d'images attachées, ou null si aucune
     * @param bw flux où il faut écrire
     */
    private static void envoyerHTML(String message, ArrayList<FichierAttache> listeAttaches, BufferedWriter bw) throws IOException {
        // An empty list is sent like no list, as a single text/html part.
        if (listeAttaches == null || listeAttaches.size() == 0) {
            // sans image attachée
            envoyerLigne("Content-type: text/html;", bw);
            envoyerLigne("\tcharset=" + encodageMail, bw);
            envoyerLigne("Content-Transfer-Encoding: 8bit", bw);
            envoyerLigne("", bw);
            envoyerLigne(transformerMessage(message), bw);
        }
        else {
            // avec images attachées
            envoyerLigne("Content-type: multipart/related;", bw);
            envoyerLigne("\ttype=\"text/html\";", bw);
            envoyerLigne("\tboundary=" + separateur3, bw);
            envoyerLigne("", bw);
            envoyerLigne("--" + separateur3, bw);
            envoyerLigne("Content-type: text/html;", bw);
            envoyerLigne("\tcharset=" + encodageMail, bw);
            envoyerLigne("Content-Transfer-Encoding: 8bit", bw);
            envoyerLigne("", bw);
            envoyerLigne(transformerMessage(message), bw);
            envoyerLigne("--" + separateur3, bw);
            // envoyer les images une à une
            for (int i = 0; i < listeAttaches.size(); i++) {
                FichierAttache f = listeAttaches.get(i);
                f.envoyer(bw);
                if (i < listeAttaches.size() - 1)
                    envoyerLigne("--" + separateur3, bw);
                else
                    envoyerLigne("--" + separateur3 + "--", bw);
            }
            envoyerLigne("", bw);
        }
    }

    /**
     * Affiche un message sur la console de log de la servlet, ou sur System.err.
     * @param message descriptif de l'erreur
     */
    private void logErreur(String message) {
        // Messages go to the servlet log when a servlet was given, otherwise to System.err.
        // Success messages use this path as well as errors.
        if (servlet != null)
            servlet.log(message);
        else
            System.err.println(message);
    }

    /**
     * Envoyer une commande.
     * @param commande chaine à envoyer
     * @param bw writer d'envoi
     */
    private static void envoyerCommande(String commande, BufferedWriter bw) throws IOException {
        bw.write(commande + "\r\n");
        bw.flush();
    }

    /**
     * Envoyer une ligne de commande.
     * @param ligne chaine à envoyer
     * @param bw writer d'envoi
     */
    private static void envoyerLigne(String ligne, BufferedWriter bw) throws IOException {
        // Each line is flushed right away, so the server receives data line by line.
        bw.write(ligne + "\r\n");
        bw.flush();
    }
    
    /**
     * Lire une réponse du serveur à une commande SMTP.
     * @param br le BufferedReader depuis lequel lire
     * @param commande la commande dont on lit la réponse
     * @return la réponse
     */
    private static String lireReponse(BufferedReader br, String commande) throws IOException {
        StringBuffer reponse = new StringBuffer();
        boolean continuer = true;
        while (continuer) {
            String ligne;
            try {
                ligne = br.readLine();
            }
            catch (IOException ex) {
                throw new IOException("Erreur I/O à la lecture de la réponse pour la commande " + commande + ": "
                                      + ex.getClass().getName() + ": " + ex.getMessage());
            }
            if (ligne == null || ligne.length() < 4) {
                throw new IOException("Mauvaise réponse du serveur à la commande " + commande + ": " + ligne);
            }
            // In a multi-line SMTP reply, every line but the last has '-' after the three-digit
            // code. The loop stops on the first line with anything else in that position. A closed
            // stream or a line shorter than four characters is treated as a bad reply.
            continuer = ligne.charAt(3) == '-';
            if (reponse.length() > 0)
                reponse.append('\n');
            reponse.append(ligne);
        }
        return reponse.toString();
    }

    /**
     * Lire le code de réponse dans la réponse envoyée par le serveur SMTP.
     * @param reponse réponse envoyée par le serveur
     * @return le code de la dernière ligne, ou null si on n'y trouve pas de code
     */
    private static String codeReponse(String reponse) {
        if (reponse == null)
            return null;
        int ind = reponse.lastIndexOf('\n');
        String derniereLigne;
        if (ind == -1)
            derniereLigne = reponse;
        else
            derniereLigne = reponse.substring(ind+1);
        // A line of exactly three characters gives null. lireReponse already rejects lines shorter
        // than four characters, so every line it returns gives a code.
        if (derniereLigne.length() > 3)
            return derniereLigne.substring(0, 3);
        else
            return null;
    }

    /**
     * Signale une erreur envoyée par le serveur SMTP.
     * @param commande la commande ayant envoyé une mauvaise réponse
     * @param code le code de réponse reçu
     * @param reponse la réponse envoyée par le serveur pour la commande
     * @throws IOException systématiquement
     */
    private static void erreurReponse(String commande, String code, String reponse) throws IOException {
        // Only the first line of a multi-line reply is kept in the exception message. This method
        // always throws.
        int ind = reponse.indexOf('\n');
        String premiereLigne;
        if (ind == -1)
            premiereLigne = reponse;
        else
            premiereLigne = reponse.substring(0, ind);
        throw new IOException("Code d'erreur du serveur SMTP pour la commande " + commande + ": " + code
                              + "; reponse: " + premiereLigne);
    }


    /**
     * Transformation du message à envoyer pour s'adapter aux exigences du protocole SMTP.
     * - les lignes ne doivent pas dépasser 1000 caractères, dont le passage à la ligne.
     * Une ligne trop longue est coupée sur un espace ; si elle n'a pas d'espace, elle est
     * laissée telle quelle et un message d'erreur est affiché sur la console.
     * - chaque ligne qui commence par un point en reçoit un de plus (transparence SMTP)
     * @param message le message à envoyer, sa dernière ligne est facultative (peut être absent)
     * @return le message préparé
     */
    private static String transformerMessage(String message) {
        if (message == null)
            return null;
        // Normalises every line ending to CRLF in three steps. CRLF first becomes a lone CR so the
        // CR-to-CRLF step does not double it. For example, "a\r\nb\nc\rd" becomes
        // "a\r\nb\r\nc\r\nd".
        String msg = message.replace("\r\n", "\r");  // que des retours à la ligne simples à \r
        msg = msg.replace("\n", "\r");
        msg = msg.replace("\r", "\r\n");  // des retours à la ligne \r\n
        // on corrige les lignes trop longues avec tolérance
        int maximum = 950;
        int ind1 = 0;
        int ind = 0;
        while (ind != -1) {
            ind = msg.indexOf("\r\n", ind1);
            // la dernière ligne, sans \r\n final, est vérifiée aussi
            int taille = (ind != -1 ? ind : msg.length()) - ind1;
            if (taille > maximum) {
                // couper avant maximum si possible, sinon loggué en err
                int inds = msg.lastIndexOf(" ", ind1 + maximum);
                // If inds equals ind1, the only space is the first character, and cutting
                // there would give an empty line. That case is treated the same as a line with
                // no space.
                if (inds != -1 && inds > ind1) {
                    msg = msg.substring(0, inds) + "\r\n" + msg.substring(inds+1);
                    ind = inds;  // la suite de la ligne coupée est vérifiée à son tour
                }
                else {
                    System.err.println("Mail: erreur: ligne trop longue sans espace");
                }
            }
            ind1 = ind+2;
        }
        // Transparence SMTP (RFC 5321, 4.5.2) : chaque ligne qui commence par un point en reçoit
        // un de plus, que le serveur retire ; "a\n.\n.b" devient "a\r\n..\r\n..b".
        if (msg.startsWith("."))
            msg = "." + msg;
        msg = msg.replace("\r\n.", "\r\n..");
        return msg;
    }

    /**
     * Encoder des caractères accentués (ou défini par la partie basse de l'Unicode) selon le format RFC 1522.
     * @param sb contenus où écrire les caractères convertis
     * @param b valeur d'encodage
     */
    private static void encode1522(StringBuffer sb, int b) {
        sb.append('=');
        // décomposition en caractères hexa majuscules
        char hex1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
        char hex2 = Character.toUpperCase(Character.forDigit(b & 0xF, 16));
        sb.append(hex1);
        sb.append(hex2);
    }
        
    /**
     * Encoder une chaine de caractères au format RFC 1522.
     * Les caractères A à Z et a à z ne sont pas touchés, les espaces deviennent _,
     * les accents et les autres caractères sont encodées en =xx où xx est en hexa
     * selon la norme ISO-88591-1.
     * @param s la chaine a encoder (caractères ISO-8859-1)
     * @return la chaine encodée
     */
    private static String encode1522(String s) {
        final String encodage = "ISO-8859-1";
        StringBuffer sb = new StringBuffer();
        sb.append("=?");
        sb.append(encodage);
        sb.append("?Q?");
        byte[] bytes;
        try {
            bytes = s.getBytes(encodage);
        }
        catch (UnsupportedEncodingException ex) {
            System.err.println("UnsupportedEncodingException: " + ex.getMessage());
            return "";
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            // Java bytes are signed. Adding 256 maps -128..-1 to 128..255, so é (0xE9, read as
            // -23) becomes 233 and is encoded as "=E9".
            if (b < 0)  // signé -> non signé
                b = 256 + b;
            // Only ASCII letters are kept as they are. A space becomes '_', and every other byte,
            // digits included, becomes =XX. For example, "Été 2" becomes
            // "=?ISO-8859-1?Q?=C9t=E9_=32?=". Characters outside ISO-8859-1 become '?' through
            // getBytes and are sent as "=3F".
            if ( (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') )
                sb.append((char) b);
            else if (b == ' ')
                sb.append('_');
            else
                encode1522(sb, b);
        }
        sb.append("?=");
        return sb.toString();
    }
 
    /**
     * Encoder un caractère en %xx où xx est en hexa majuscule.
     * @param sb chaine contenant le résultat de l'encodage
     * @param b valeur à encoder
     */
    private static void encode2184(StringBuffer sb, int b) {
        sb.append('%');
        // décomposition en caractères hexa majuscules
        char hex1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
        char hex2 = Character.toUpperCase(Character.forDigit(b & 0xF, 16));
        sb.append(hex1);
        sb.append(hex2);
    }
        
    /**
     * Encoder une chaine de caractères au format RFC 2184.
     * Les caractères A à Z et a à z ne sont pas touchés,
     * les accents et les autres caractères sont encodées en %xx où xx est en hexa
     * selon la norme ISO-8859-1.
     * - le noms doit être en condage ISO-8859-1
     * - les chiffres, tirets et caractères spéciaux "!#$&+^_.~" admis par le RFC2184
     *   sont tout de même encodés, comme les espaces
     * @param s la chaine a encoder (caractères ISO-8859-1)
     * @return la chaine encodée avec le nom, par exemple: ISO-8859-1'fr-fr'mon%20fichier%2Etxt
     */
    private static String encode2184(String s) {
        final String encodage = "ISO-8859-1";
        StringBuffer sb = new StringBuffer();
        sb.append(encodage);
        sb.append("'fr-fr'");
        byte[] bytes;
        try {
            bytes = s.getBytes(encodage);
        }
        catch (UnsupportedEncodingException ex) {
            System.err.println("UnsupportedEncodingException: " + ex.getMessage());
            return "";
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            if (b < 0)  // signé -> non signé
                b = 256 + b;
            // Everything except ASCII letters is percent-encoded, spaces and digits included. For
            // example, "a b.txt" becomes "ISO-8859-1'fr-fr'a%20b%2Etxt".
            if ( (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') )
                sb.append((char) b);
            else
                encode2184(sb, b);
        }
        return sb.toString();
    }

 }
