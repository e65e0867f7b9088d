package se.norvezo.core.plugin.cp;

import java.util.Map;

import se.norvezo.dto.DtoCodec;
import se.norvezo.dto.DtoEqualsHashCode;
import se.norvezo.dto.DtoReadableAs;
import se.norvezo.dto.DtoToString;
import se.norvezo.dto.DtoWritableAs;

/**
 * A trusted contract, made by filling in a contract template.
 */
@DtoReadableAs(DtoCodec.JSON)
@DtoWritableAs(DtoCodec.JSON)
@DtoEqualsHashCode
@DtoToString
public interface TrustedContract {
    /**
     * Contract template name.
     *
     * @return Name of contract template.
     */
    String templateName();

    /**
     * Contract template arguments.
     *
     * @return Arguments of contract template, by parameter name.
     */
    Map<String, String> arguments();
}
