/*
 * Finishes a password reset by finding the credential that owns the change token, setting the new
 * password while asking for the change tokens to be deleted, optionally emailing the user, and
 * answering with an empty VoidResponse. The steps are chained futures, so each starts only after
 * the previous one succeeds, and any failure fails the returned future without running later
 * steps. The looked-up GetCredentialResponse is passed along unchanged through each step so the
 * email can use its user name and address. init must run first, since it creates the clients used
 * by handle.
 */
package com.dalbelix.bloxweb.authentication;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.ProtoBufHandler;
import com.dalbelix.bloxweb.authentication.Credentials.GetCredentialRequest;
import com.dalbelix.bloxweb.authentication.Credentials.GetCredentialResponse;
import com.dalbelix.bloxweb.authentication.Credentials.SetCredentialRequest;
import com.dalbelix.bloxweb.authentication.PasswordManagement.ConfirmResetPasswordRequest;
import com.dalbelix.bloxweb.authentication.PasswordManagement.VoidResponse;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.email.Email;
import com.dalbelix.bloxweb.email.EmailServiceClient;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfirmResetPasswordHandler extends ProtoBufHandler {
    private CredentialsServiceClient _client;
    /**
     * Created only when notification is on and left null otherwise; sendEmail is reached only in
     * that case.
     */
    private EmailServiceClient _emailClient;
    private static final VoidResponse _constResponse = VoidResponse.newBuilder().build();
    /**
     * Mail body whose {USER}, {TOKEN}, {IP} and {TIME} placeholders are filled in by sendEmail.
     */
    private String _template;
    private String _subject = "Password change notification";
    private String _from;
    private String _email = "http://localhost:55183/admin/email";
    private String _credentials = "http://localhost:55183/admin/credentials";
    /**
     * Defaults to sending a notification; the notify setting can turn it off.
     */
    private boolean _notifyUser = true;

    @Override
    public void init(Section section, ServiceConfig config) {
        super.init(section, config);

        Config sectionConfig = new Config(section);
        Config config2 = new Config(config.getParameters(), sectionConfig);

        if (config2.contains("credentials_url"))
            _credentials = config2.getStringError("credentials_url");

        if (config2.contains("notify"))
            _notifyUser = config2.getBoolError("notify");

        if (config2.contains("email_url"))
            _email = config2.getStringError("email_url");

        if (config2.contains("email_subject"))
            _subject = config2.getStringError("email_subject");

        // Template and sender are read only here, so they need to be configured only when
        // notification is on.
        if (_notifyUser) {
            _template = config2.getStringError("email_template");
            _from = config2.getStringError("email_from");

            _emailClient = new EmailServiceClient(_email, _logger);
        }

        _client = new CredentialsServiceClient(_credentials, _logger);
    }

    public void stop() {
    }

    @Override
    protected Message.Builder getRequestBuilder() {
        return ConfirmResetPasswordRequest.newBuilder();
    }

    @Override
    protected Message.Builder getResponseBuilder() {
        return VoidResponse.newBuilder();
    }

    @Override
    protected ListenableFuture<ProtoBufExchange> handle(
            final HttpServletRequest httpRequest,
            HttpServletResponse response,
            final ProtoBufExchange protoExchange)
            throws ServletException, IOException, InvalidProtocolBufferException, InvalidRequestException {
        ConfirmResetPasswordRequest proto_request = (ConfirmResetPasswordRequest) protoExchange.getRequestMessage();
        final String token = proto_request.getChangeToken();
        final String new_password = proto_request.getNewPassword();

        // Looks the credential up by the change token, not by user name; the user name for the
        // update comes from this lookup.
        ListenableFuture<GetCredentialResponse> future = Futures.transform(_client.get(
                GetCredentialRequest.newBuilder()
                .setChangeToken(proto_request.getChangeToken())
                .build()),
                new AsyncFunction<GetCredentialResponse, GetCredentialResponse>() {
                    @Override
                    public ListenableFuture<GetCredentialResponse> apply(final GetCredentialResponse credentialResponse) {
                        // Builds the update for the user found by token, with the new password in
                        // the clear-text field and setDeleteChangeTokens(true), so the update also
                        // asks for the change tokens to be removed.
                        SetCredentialRequest request = SetCredentialRequest.newBuilder()
                                .setUserName(credentialResponse.getUserName())
                                .setPasswordClear(new_password)
                                .setDeleteChangeTokens(true)
                                .build();

                        // Functions.constant drops the set result and re-emits the looked-up
                        // credential, keeping its user name and email for the notification step.
                        return Futures.transform(_client.set(request),
                                Functions.constant(credentialResponse));
                    }
                });

        // Appended after the update, so the notice is mailed only once the password has been
        // changed; a failed send fails the whole request even though the password is already set.
        if (_notifyUser) {
            future = Futures.transform(future,
                    new AsyncFunction<GetCredentialResponse, GetCredentialResponse>() {
                        @Override
                        public ListenableFuture<GetCredentialResponse> apply(final GetCredentialResponse credentialResponse) {
                            return Futures.transform(sendEmail(httpRequest, credentialResponse, token), 
                                Functions.constant(credentialResponse));
                        }
                    });
        }

        // The final step discards the credential and answers with the shared empty response.
        return Futures.transform(future,
                new Function<GetCredentialResponse, ProtoBufExchange>() {
                    @Override
                    public ProtoBufExchange apply(final GetCredentialResponse credentialResponse) {
                        protoExchange.setResponseMessage(_constResponse);
                        return protoExchange;
                    }
                });
    }

    private ListenableFuture<?> sendEmail(HttpServletRequest request, GetCredentialResponse response, String token) {
        // String.replace substitutes every occurrence of each placeholder, so for user name user1,
        // "Hi {USER}" becomes "Hi user1". {IP} is the client address the servlet container reports
        // for this request, and {TIME} is the current time in the UTC format from
        // ResetPasswordHandler.format.
        String body = _template
                .replace("{USER}", response.getUserName())
                .replace("{TOKEN}", token)
                .replace("{IP}", request.getRemoteAddr())
                .replace("{TIME}", ResetPasswordHandler.format(new Date()));

        // The recipient is the email stored with the credential, not anything taken from the
        // request.
        Email.SendEmailRequest emailRequest = Email.SendEmailRequest.newBuilder()
                .setSubject(_subject)
                .setBody(body)
                .addTo(response.getEmail())
                .setFrom(_from)
                .build();

        return _emailClient.send(emailRequest);
    }

    @Override
    public void description(StringBuilder builder) {
        builder.append("<li>confirm reset password handler</li>");
    }

    @Override
    protected boolean isConfidential() {
        return true;
    }
}
