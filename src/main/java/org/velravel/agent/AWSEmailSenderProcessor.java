/*
 * Reads email messages from an XML exchange body and sends each one through Amazon SES using the
 * JavaMail AWS transport. Credentials are loaded once, in the constructor, and are used by both
 * the SES client and the transport's user and password. process copies the in message to the out
 * message, finds every oml:message element typed email, and reads the recipient, sender and
 * subject from attributes in the xemail namespace. It then sends the first child element,
 * serialized, as the HTML body. Entries with no body or an empty recipient are skipped with a
 * warning, and address or sending errors are logged per message so the loop carries on.
 */
package org.velravel.agent;

import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.simpleemail.AWSJavaMailTransport;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailService;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient;
import com.amazonaws.services.simpleemail.model.ListVerifiedEmailAddressesResult;
import com.amazonaws.services.simpleemail.model.VerifyEmailAddressRequest;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.velravel.ns.NamespaceHelper;
import org.velravel.util.Misc;
import org.velravel.util.ResourceNotFoundException;
import org.velravel.xml.XMLHelper;
import org.velravel.xml.XMLObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Camel processor sending the email messages found in the in body through Amazon SES.
 */
public class AWSEmailSenderProcessor implements Processor {
    static Logger logger = Logger.getLogger(AWSEmailSenderProcessor.class);
    
    /**
     * Binds the oml prefix used by the XPath query; the email prefix maps to the same namespace
     * the attributes are read from.
     */
    static NamespaceHelper nh = new NamespaceHelper(){
        {
            associate("oml", "http://velravel.org/ns/200905/VelraVel");
            associate("email", "http://velravel.org/ns/xemail");
        }
    };
    
    PropertiesCredentials credentials;

    /**
     * Fails construction if the credentials resource cannot be found or read, so a processor never
     * exists without credentials.
     */
    public AWSEmailSenderProcessor() throws IOException, ResourceNotFoundException {
        this.credentials = new PropertiesCredentials(Misc.getResourceStream("AwsCredentials.properties"));
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        Message in = exchange.getIn();
        Message out = exchange.getOut();
        // The out message keeps the in body and headers unchanged; sending is a side effect only.
        out.copyFrom(in);

        // get the in body as an xml object
        XMLObject xmlIn = XMLObject.wrapObject(in.getBody());
        
        // A new client is built on each exchange and is used only to check and request sender
        // verification.
        AmazonSimpleEmailServiceClient client = new AmazonSimpleEmailServiceClient(this.credentials);

        // Create a new Session
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "aws");
        props.setProperty("mail.aws.user", this.credentials.getAWSAccessKeyId());
        props.setProperty("mail.aws.password", this.credentials.getAWSSecretKey());

        Session session = Session.getInstance(props);
        // One connected transport is shared by every message in the loop and closed after it.
        Transport t = new AWSJavaMailTransport(session, null);
        t.connect();

        // The leading // searches the whole document, so message elements at any depth match.
        NodeList emails = XMLHelper.xpathLookupNodes(nh, xmlIn.getDocument(), "//oml:message[@oml:type='email']");
        
        for (int i = 0; i < emails.getLength(); i++) {
            Element email = (Element)emails.item(i);
            
            // getAttributeNS returns an empty string for a missing attribute, which is why the
            // checks below compare against "".
            String TO = email.getAttributeNS("http://velravel.org/ns/xemail", "to");
            String FROM_USER = email.getAttributeNS("http://velravel.org/ns/xemail", "from");
            String SUBJECT = email.getAttributeNS("http://velravel.org/ns/xemail", "subject");
            // Only the first child element becomes the body; any further children are ignored.
            Element htmlBody = XMLHelper.firstChildElement(email);
            
            // The sender address is fixed; the from attribute is used only as display name and
            // reply-to.
            String FROM = "mailer@sender.example";
                        
            if (htmlBody != null && !"".equals(TO)) {
                try {
                    String BODY = XMLHelper.serialize(htmlBody);

                    // Verification is checked before every message, and an unverified sender does
                    // not stop the send.
                    verifyEmailAddress(client, FROM);

                    // Create a new Message
                    MimeMessage msg = new MimeMessage(session);
                    InternetAddress from = new InternetAddress(FROM);
                    msg.setFrom(from);
                    from.setPersonal(FROM_USER);
                    msg.setFrom(from);

                    // Reply-to is set only when a from attribute was given.
                    if (!"".equals(FROM_USER)) {
                        Address[] replyTo = {new InternetAddress(FROM_USER)};
                        msg.setReplyTo(replyTo);
                    }
                    
                    msg.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(TO));
                    msg.setSubject(SUBJECT);
                    // The serialized element is sent as HTML text in UTF-8.
                    msg.setText(BODY, "UTF-8", "html");
                    msg.saveChanges();

                    // Reuse one Transport object for sending all your messages
                    // for better performance
                    t.sendMessage(msg, null);
                } catch (AddressException e) {
                    logger.error("Caught an AddressException, which means one or more of your "
                            + "addresses are improperly formatted.", e);
                } catch (MessagingException e) {
                    logger.error("Caught a MessagingException, which means that there was a "
                            + "problem sending your message to Amazon's E-mail Service check the "
                            + "stack trace for more information.", e);
                }
            } else if (htmlBody == null) {
                logger.warn("Trying to send an empty email !");
            } else if ("".equals(TO)) {
                logger.warn("TO is empty !");
            }
        }
        t.close();

    }

    /**
     * Lists the verified addresses and, if this one is absent, asks SES to send it a verification
     * email and logs an error, without waiting for the result.
     */
    private void verifyEmailAddress(AmazonSimpleEmailService ses, String address) {
        ListVerifiedEmailAddressesResult verifiedEmails = ses.listVerifiedEmailAddresses();
        if (verifiedEmails.getVerifiedEmailAddresses().contains(address))
            return;
        ses.verifyEmailAddress(new VerifyEmailAddressRequest().withEmailAddress(address));
        logger.error("Please check the email address " + address + " to verify it");

    }
}
