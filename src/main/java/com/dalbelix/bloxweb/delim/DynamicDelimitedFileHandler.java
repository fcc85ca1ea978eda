/*
 * Serves delimited-file requests whose file binding comes as JSON in the request rather than from
 * configuration. init must run first: it builds the handler config from the section and service
 * config. handle reads the binding, block list and pulse pairs from request parameters, which may
 * be gzip-packed, and turns the JSON into a DelimitedFile.FileBinding. It then hands the request
 * to a new DelimitedFileHandlerImpl, and any failure on that path becomes an HTTP 400. stop clears
 * the shared config, which getSerializationParameters reads for its temp directory.
 */
package com.dalbelix.bloxweb.delim;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.googlecode.protobuf.format.JsonFormat;
import com.dalbelix.bloxweb.AbstractHandler;
import com.dalbelix.bloxweb.JsonFormatFactory;
import com.dalbelix.bloxweb.URIUtils;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.handler.async.AsyncSerializationParameters;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.util.GzipUtils;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;

public class DynamicDelimitedFileHandler extends AbstractHandler
{
    private final static Logger _logger = SystemDLogger.getLogger("DynamicDelimitedFileHandler");
    /**
     * Set by init and cleared by stop; handle and getSerializationParameters read it, so after
     * stop they see null.
     */
    private DelimitedFileHandlerImpl.DelimitedFileHandlerConfig _handlerConfig;

    @Override
    public void init(Section sect, ServiceConfig conf)
    {
        super.init(sect, conf);
        _handlerConfig = DelimitedFileHandlerImpl.DelimitedFileHandlerConfig.buildFromConfig(sect, conf);
    }

    public DynamicDelimitedFileHandler()
    {
        super("DynamicDelim");
    }
    
    protected DynamicDelimitedFileHandler(String urlSuffix)
    {
        super(urlSuffix);
    }
    
    /**
     * Merges the JSON into the caller's builder and builds it; the cast to R is unchecked, so the
     * caller's target type decides R. getBytes uses the platform default charset, a null string
     * throws, and an IOException is rethrown unchecked; handle's catch turns all of these into a
     * 400.
     */
    private <T extends Message.Builder, R extends Message> R getMessage(String jsonString, T builder) throws InvalidProtocolBufferException, JsonFormat.ParseException
    {
        try {
            JsonFormatFactory.create().merge(new ByteArrayInputStream(jsonString.getBytes()), builder);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return (R) builder.build();
    }

    @Override
    public ListenableFuture<HttpServletResponse> handle(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            // One flag covers all three parameters: when true, file_binding, dyntdx_blocks and
            // dyntdx_pulse are all gzip-unpacked before use.
            boolean packed = URIUtils.getBoolean(request.getParameter("dyntdx_packed"), false);
            String fileBindingJsonStr = packed ? GzipUtils.unpack(request.getParameter("file_binding")) : request.getParameter("file_binding");
            String blocksParam = request.getParameter("dyntdx_blocks");
            List<String> blocks = blocksParam != null ?
                URIUtils.parseCommaSeparatedParam(packed ? GzipUtils.unpack(blocksParam) : blocksParam) :
                Collections.<String>emptyList();
            String pulseParam = request.getParameter("dyntdx_pulse");
            Iterable<String> pulse = pulseParam != null ?
                URIUtils.parseCommaSeparatedParam(packed ? GzipUtils.unpack(pulseParam) : pulseParam) :
                Collections.<String>emptyList();
            List<Tuple2<String, String>> pulseParams = Lists.newArrayList();
            for (String str : pulse)
            {
                if (str != null)
                {
                    // Only exact "key=value" entries are kept: "a=b" gives ("a","b"), while "a" or
                    // "a=b=c" (three parts) is dropped without error, and so is "a=", because
                    // split discards the trailing empty string and leaves one part.
                    String [] parts = str.split("=");
                    if (parts.length == 2)
                    {
                        pulseParams.add(new Tuple2<String, String>(parts[0], parts[1]));
                    }
                }
            }

            DelimitedFile.FileBinding fileBinding;

            // Any non-null "legacy" service parameter means the JSON already has the DelimitedFile
            // shape; otherwise it is read as the dynamic form and translated.
            if (_service.getParameterValue("legacy") != null) {
                fileBinding = getMessage(fileBindingJsonStr, DelimitedFile.FileBinding.newBuilder());
            } else {
                DynamicDelimitedFile.FileBinding parsedBinding = getMessage(fileBindingJsonStr, DynamicDelimitedFile.FileBinding.newBuilder());

                DelimitedFile.FileBinding.Builder builder = FileBindingTranslator.translate(parsedBinding);
                fileBinding = builder.build();
            }

            // Each request gets its own DelimitedFileHandlerImpl built from the parsed binding, so
            // no binding state is kept between requests.
            return new DelimitedFileHandlerImpl(fileBinding, _service, getWorkspaceRequired(), _handlerConfig, blocks, pulseParams).handle(request, response);
        }
        catch (Exception e)
        {
            _logger.error("Error creating file binding from request parameter", e);
            // The cause's message is preferred, since parse and wrapped IO errors carry the useful
            // text there.
            String errorMsg = e.getCause() == null ?
                e.getMessage() :
                e.getCause().getMessage();
            // The cause passed on may be null when the exception was thrown directly.
            throw new HttpException(400, "Invalid delimited file: " + errorMsg, e.getCause());
        }
    }

    /**
     * Returns, in the request's enumeration order, the parameter names with the given prefix, as
     * an immutable list; an empty prefix matches every name.
     */
    protected Iterable<String> keysStartingWith(String prefix, HttpServletRequest request)
    {
        Iterable<String> keys = Collections.list(request.getParameterNames());
        ImmutableList.Builder<String> matchingKeys = ImmutableList.builder();
        
        for(String key : keys)
        {
            if (key.startsWith(prefix))
            {
                matchingKeys.add(key);
            }
        }
        return matchingKeys.build();
    }

    @Override
    public void description(StringBuilder sb)
    {
        sb.append("<li>DynamicDelimitedFile</li>");
    }

    @Override
    public void stop()
    {
        _handlerConfig = null;
    }

    @Override
    public AsyncSerializationParameters getSerializationParameters(HttpServletRequest request)
    {
        // Reads the field once so that a concurrent stop between the null check and the access
        // yields a null temp dir instead of a NullPointerException.
        DelimitedFileHandlerImpl.DelimitedFileHandlerConfig handlerConfig = _handlerConfig;
        return DelimitedFileHandlerImpl.getTdxSerializationParameters(request,
                                                                      handlerConfig == null ? null : handlerConfig._tmpDir);
    }
}
