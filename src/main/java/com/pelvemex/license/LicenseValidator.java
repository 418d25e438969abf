/*
 * Validates product license keys and their model and feature parts. A key is uppercased and
 * stripped of dashes, then split into model, feature, a middle block and a trailing signature. The
 * model and feature are checked against the appliance's model name and OS version, which are read
 * from system properties, and against per-feature model lists read through Constants. Finally the
 * signature is recomputed from a SHA-1 digest. Each validation call overwrites per-instance state
 * (model, feature, eval flag, last warning), and the getters report that state, so read them right
 * after the call whose outcome they describe.
 */
package com.pelvemex.license;

import com.pelvemex.api.rest.v310.dto.domain.License.LicenseFeatureType;
import com.pelvemex.api.rest.v310.dto.domain.License.LicenseModelType;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class providing license validation
 * 
 */
public class LicenseValidator
{
    /**
     * Set only by validateLicenseInternal: the key text before the feature code. It stays null
     * until a key has been parsed that far.
     */
    private String modelString = null;
    /**
     * Set only by validateLicenseInternal: the four characters just before the final twelve of the
     * normalized key.
     */
    private String featureString = null;
    /**
     * Starts true, so getIsEval reports an evaluation until the first input validation resets it
     * to false.
     */
    private boolean isEval = true;
    /**
     * Holds the most recent warning or unknown-feature message. Each input validation clears it,
     * and a later warning in the same call overwrites an earlier one.
     */
    private String logWarning = "";
    
    /**
     * Gates only the appliance-dependent model checks (eval version match and model-name match).
     * The feature support lists are checked either way.
     */
    private boolean validateAgainstAppliance = true;
    
    public static String MODEL_ERROR_MESSAGE_TEMPLATE = "User provided model '%s' is not a known Pelvemex model.".intern();
    public static String PARSE_ERROR_MESSAGE_TEMPLATE = "Encountered a number format exception while parsing the appliance OS version '%s'.".intern();
    
    /**
     * Both appliance fields are refreshed from system properties at the start of every input
     * validation. They default to an empty string when the property is absent.
     */
    public String applianceModelName = "";
    public String applianceOSVersion = "";
    
    /**
     * Create a validator with optional switch to validate against the appliance
     * 
     * @param validateAgainstAppliance boolean switch to validate against Pelvemex appliance
     */
    public LicenseValidator(boolean validateAgainstAppliance)
    {
        this.validateAgainstAppliance = validateAgainstAppliance;
    }
    
    /**
     * Shared by all instances. The support-list checks log their rejection detail here at debug or
     * error level.
     */
    protected static Logger logger = Logger.getLogger("license");
    
    
    // tunables listing the models that do not support a feature: CRPT, CLDC, SYNC and SRPL
    public Map<String, String> unSupportedModelForFeatureTunnables = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
    {
        this.put(LicenseFeatureType.CLDC.toString(), "pelvemex.cloudrepl.unsupported.models");
        this.put(LicenseFeatureType.SYNC.toString(), "pelvemex.syncvm.unsupported.models");
        this.put(LicenseFeatureType.CRPT.toString(), "pelvemex.crpt.unsupported.models");
        this.put(LicenseFeatureType.SRPL.toString(), "pelvemex.syncrepl.unsupported.models");
    }};
    
    // tunables listing the only models that support a feature: SWEN
    public Map<String, String> supportedModelForFeatureTunnables = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
    {
        this.put(LicenseFeatureType.SWEN.toString(), "pelvemex.swen.supported.models");
    }};
    
    /**
     * Validate model and feature separately in a standalone setting. That is, the given model is checked against
     * the feature instead of the appliance model name read from the system properties. System properties are used to
     * determine the model name and OS version of the appliance.
     * 
     * @param model
     * @param feature
     * 
     * @return String errorOutput
     */
    public String validateLicenseInputStandalone(String model, String feature)
    {
        // Standalone mode still reads the appliance system properties, and still runs the
        // eval-version and model-name checks when validateAgainstAppliance is set. Only the model
        // used for the feature support lists changes.
        return validateLicenseInputInternal(model, feature, true);
    }
    
    /**
     * Validate model and feature separately for the appliance.
     * 
     * @param model
     * @param feature
     * 
     * @return String errorOutput
     */
    public String validateLicenseInput(String model, String feature)
    {
        return validateLicenseInputInternal(model, feature, false);
    }
    
    /**
     * Internal function for model and feature string validation.
     * 
     * @param model appliance model string
     * @param feature feature type string
     * @param isStandalone boolean True to check the given model, False to check the appliance model
     * 
     * @return String null if successful, or error message on failures
     */
    protected String validateLicenseInputInternal(String model, String feature, boolean isStandalone)
    {
        // Errors collected here make the call fail. Conditions reported only through logWarning do
        // not add to it, so the call can still return null.
        List<String> errors = new ArrayList<String>();
        logWarning = "";
        isEval = false;
        
        applianceModelName = System.getProperty("platformhardwaremodelprop", "");
        if (StringUtils.isBlank(applianceModelName))
        {
            System.out.println("Specified appliance model name is null or empty.");
        }
        
        applianceOSVersion = System.getProperty("platformosversionprop", "");
        if (StringUtils.isBlank(applianceOSVersion))
        {
            System.out.println("Specified appliance version is null or empty.");
        }
        
        LicenseFeatureType licenseFeatureType = null;
        // The length test runs before trimming, so a padded value such as ' SYNC' is rejected even
        // though it would trim to four characters.
        if (feature == null || feature.isEmpty() || feature.length() != 4)
        {
            errors.add("Feature argument is not of Pelvemex license key format");
        }
        else
        {
            feature = feature.trim();
            try
            {
                // Any four-character code containing 'vms' in any case, such as 'vmsx' or 'XVMS',
                // is rewritten to VMST before lookup.
                if ((feature.toLowerCase().indexOf("vms") != -1) && (feature.length() == 4))
                {
                    feature = LicenseFeatureType.VMST.name();
                }
                licenseFeatureType = LicenseFeatureType.getType(feature);
            }
            catch (Exception e)
            {
                // An unknown feature is both an error and the current warning, and
                // licenseFeatureType stays null so the support checks below are skipped.
                logWarning = "User provided feature '" + feature + "' is not a known Pelvemex feature.";
                errors.add(logWarning);
                System.out.println(logWarning);
            }
            
            if (licenseFeatureType != null)
            {
                try
                {
                    String modelToTest = model;
                    if (!isStandalone)
                    {
                        // In appliance mode the feature lists are checked against the model name
                        // from system properties, not the model from the key.
                        modelToTest = applianceModelName;
                    }
                    
                    // The first call uses the three-argument form, so that tunable is read as a
                    // deny-list. The second reads its tunable as an allow-list. For a feature
                    // missing from either map, that lookup returns null and the check passes.
                    if (!isModelSupportedByFeature(modelToTest, unSupportedModelForFeatureTunnables.get(licenseFeatureType.toString()), licenseFeatureType.toString()) || !isModelSupportedByFeature(modelToTest, supportedModelForFeatureTunnables.get(licenseFeatureType.toString()), licenseFeatureType.toString(), true))
                    {
                        errors.add("VMstore model " + modelToTest + " does not support " + licenseFeatureType.toString() + ".");
                    }
                }
                catch (Exception e)
                {
                    // Any exception from the support checks is only logged at debug level and adds
                    // no error, so the feature is then treated as accepted.
                    logger.debug("Error while retrieving the system model name: " + e);
                }
            }
        }
        
        // A null model reaches the message as the text 'null'. Length is again checked before
        // trimming.
        if (model == null || model.isEmpty() || model.length() < 4)
        {
            errors.add("Model '" + model + "' is not of Pelvemex license key format.");
        }
        else
        {
            model = model.trim();
            LicenseModelType modelType;
            try
            {
                modelType = LicenseModelType.getType(model);
                // isEval is set as soon as the model type parses, before any appliance check, so
                // getIsEval reflects it even when later checks only warn.
                isEval = (modelType == LicenseModelType.EVAL);
                
                if (validateAgainstAppliance)
                {
                    
                    if (isEval)
                    {
                        
                        // If we are in an evaluation situation, check to make sure we can continue
                        if (!isValidEvalVersion(model))
                        {
                            // A version mismatch on an evaluation model sets only logWarning, not
                            // an error. isValidEvalLicense turns that warning into a rejection.
                            VersionInfo evalVersion = getVersionInfoFromModel(model);
                            VersionInfo appVersion = getVersionInfoFromAppliance();
                            logWarning = "User provided version '" + evalVersion.toString() + "' does not match OS version '" + appVersion.toString() + "'.";
                            System.out.println(logWarning);
                        }
                    }
                    else
                    {
                        // For VMST keys the appliance model name is not compared. For every other
                        // feature, a permanent key's model must appear in it.
                        if (licenseFeatureType != LicenseFeatureType.VMST)
                        {
                            // Case-insensitive substring match: an appliance name 'ab12-x' accepts
                            // model 'AB12', while a blank appliance name rejects every model and
                            // produces only a warning.
                            if (applianceModelName.toLowerCase().indexOf(model.toLowerCase()) == -1)
                            {
                                try
                                {
                                    logWarning = Log.Message.LICENSE_UNKNOWN_MODEL_TYPE_WARNING.getFormattedMessage(model);
                                }
                                catch (Throwable t)
                                {
                                    // Used when the Log message formatter throws, so a warning
                                    // text is always produced.
                                    logWarning = String.format(MODEL_ERROR_MESSAGE_TEMPLATE, model);
                                }
                                
                                System.out.println("License validation warning:" + applianceModelName + "   " + logWarning);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Reached when LicenseModelType.getType rejects the model, or when anything else
                // in the block above throws. Unlike the appliance mismatch above, this case is
                // recorded as an error.
                try
                {
                    logWarning = Log.Message.LICENSE_UNKNOWN_MODEL_TYPE_WARNING.getFormattedMessage(model);
                }
                catch (Throwable t)
                {
                    logWarning = String.format(MODEL_ERROR_MESSAGE_TEMPLATE, model);
                }
                errors.add(logWarning);
                System.out.println("License validation warning:" + logWarning);
            }
        }
        
        // listToString returns its default, null here, for an empty list, so null means the inputs
        // passed.
        String validationResult = listToString(errors, null, 5);
        return validationResult;
    }
    
    public boolean isModelSupportedByFeature(String model, String tunable, String displayFeature)
    {
        return isModelSupportedByFeature(model, tunable, displayFeature, false);
    }
    
    /**
     * List entries are split on commas with surrounding whitespace removed. A model matches if the
     * list holds it as given or in lower case. If the tunable's value comes back empty, the list
     * is a single empty entry, so in allow-list mode every non-blank model is rejected and in
     * deny-list mode every one is accepted.
     */
    public boolean isModelSupportedByFeature(String model, String tunable, String displayFeature, boolean isTunableForSupportedModels)
    {
        // A blank tunable means the feature has no restriction, and this is checked before the
        // model, so even a blank model passes.
        if (StringUtils.isBlank(tunable))
        {
            return true;
        }
        
        if (StringUtils.isBlank(model))
        {
            logger.error("Blank value for Model name. " + displayFeature + " will not be supported.");
            return false;
        }
        
        String modelsStr = Constants.get(tunable, "");
        List<String> modelList = Arrays.asList(modelsStr.split("\\s*,\\s*"));
        
        if (modelList != null && !modelList.isEmpty())
        {
            // Allow-list mode: a model missing from the list is rejected and also reported through
            // the LICENSE_FIPS_ENCRYPTION log message.
            if (isTunableForSupportedModels && !modelList.contains(model) && !modelList.contains(model.toLowerCase()))
            {
                logger.debug("Model " + model + " does not support " + displayFeature);
                Log.log(Log.Message.LICENSE_FIPS_ENCRYPTION, new Object[] {model, displayFeature});
                return false;
            }
            else if (!isTunableForSupportedModels && (modelList.contains(model) || modelList.contains(model.toLowerCase())))
            {
                logger.debug("Model " + model + " does not support " + displayFeature);
                return false;
            }
        }
        
        return true;
    }
    
    public boolean isModelSupportedForEvaluationLicense(String model)
    {
        if (StringUtils.isBlank("pelvemex.eval.unsupported.models"))
        {
            return true;
        }
        
        if (StringUtils.isBlank(model))
        {
            logger.error("Blank value for Model Name. Evaluation licenses will not be generated.");
            return false;
        }
        
        // Same comma and whitespace split as the feature lists, with an exact or lower-cased model
        // match meaning evaluation licenses are not allowed.
        String unsupportedModelsStr = Constants.get("pelvemex.eval.unsupported.models", "");
        List<String> unsupportedModels = Arrays.asList(unsupportedModelsStr.split("\\s*,\\s*"));
        if (unsupportedModels.contains(model) || unsupportedModels.contains(model.toLowerCase()))
        {
            logger.debug("Model " + model + " does not support evalution licenses.");
            return false;
        }
        else
        {
            logger.debug("Model " + model + " does support evalution licenses.");
            return true;
        }
    }
    
    /**
     * Validates license. If validity check fails, isEval and logWarning will still be set if valid model string is
     * provided.
     * 
     * @return true if license is valid
     */
    public boolean isValidEvalLicense(String license)
    {
        String validationResult = validateLicense(license);
        // Fails on any validation error, and also when the key is an evaluation key with a pending
        // warning (such as an OS version mismatch). A permanent key with only a model-name warning
        // still passes.
        if (!StringUtils.isBlank(validationResult) || (StringUtils.isBlank(validationResult) && (isEval && !StringUtils.isBlank(logWarning))))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Parse license and validate either a permanent or evaluation license. Evaluation licenses will still pass
     * validation, but isEval and logWarning will be set.
     * 
     * @param license
     * @return null if the license is valid, or error string if failed to validate.
     */
    public String validateLicense(String license)
    {
        return validateLicenseInternal(license, false);
    }
    
    /**
     * Parse license and validate either a permanent or evaluation license. Evaluation licenses will still pass
     * validation, but isEval and logWarning will be set.
     * 
     * @param license
     * @return null if the license is valid, or error string if failed to validate.
     */
    public String validateLicenseStandalone(String license)
    {
        return validateLicenseInternal(license, true);
    }
    
    /**
     * Parse license and validate either a permanent or evaluation license. Evaluation licenses will still pass
     * validation, but isEval and logWarning will be set.
     * 
     * @param license
     * @param isStandalone True for a standalone check
     * @return null if the license is valid, or error string if failed to validate.
     */
    public String validateLicenseInternal(String license, boolean isStandalone)
    {
        // Input errors and signature errors are gathered here. Format errors return early as a
        // single string instead.
        List<String> errors = new ArrayList<String>();
        String badFormatError = null;
        if (StringUtils.isBlank(license))
        {
            badFormatError = "License is empty or null.";
        }
        else
        {
            // Uppercasing means lowercase hex in a key still matches, and list lookups compare
            // against this uppercased model.
            license = license.trim().toUpperCase();
            if (license.indexOf("-") != -1)
            {
                license = license.replaceAll("-", "");
            }
            else
            {
                badFormatError = "License is not of Pelvemex license key format.";
            }
            
            // After the dashes are removed, 20 characters leave at least 8 before the final 12: 4
            // for the feature and 4 for the model. A key with no dash fails even if it is long
            // enough.
            if (license.length() < 20)
            {
                badFormatError = "License is not of Pelvemex license key format.";
            }
        }
        
        if (badFormatError != null)
        {
            return badFormatError;
        }
        
        // Example: a 24-character key 'AAAAAAAAFFFFMMMMMMSSSSSS' gives model 'AAAAAAAA', feature
        // 'FFFF', middle block 'MMMMMM' and signature 'SSSSSS'.
        String modelPlusFeaturePart = license.substring(0, license.length() - 12);
        featureString = modelPlusFeaturePart.substring(modelPlusFeaturePart.length() - 4);
        modelString = modelPlusFeaturePart.substring(0, modelPlusFeaturePart.length() - 4);
        
        // Nested errors arrive here already joined, up to five. The outer join below wraps that
        // single string.
        String inputErrors = validateLicenseInputInternal(modelString, featureString, isStandalone);
        if (inputErrors != null)
        {
            errors.add(inputErrors);
        }
        
        // The signature is only computed when model and feature passed, so a bad model returns its
        // input errors without a key check.
        if (errors.size() == 0)
        {
            String currSignature = license.substring(license.length() - 6);
            String secretAndPartSignature = license.substring(license.length() - 12, license.length() - 6);
            
            // The digest input is a fixed prefix, then model, feature and the middle block, then a
            // fixed suffix. getBytes uses the platform default charset.
            String rawLicense = "YOUR_LICENSE_SECRET" + modelString + featureString + secretAndPartSignature + "000000";
            
            try
            {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] shaBytes = md.digest(rawLicense.getBytes());
                byte[] signatureBytes = new byte[3];
                // Only the first three digest bytes are kept. Their hex text from LicenseUtil is
                // compared as an exact string with the key's last six characters.
                System.arraycopy(shaBytes, 0, signatureBytes, 0, signatureBytes.length);
                String testSignatureHex = LicenseUtil.bytesToHex(signatureBytes, LicenseConstants.HEX_CHARS);
                
                if (!currSignature.equals(testSignatureHex))
                {
                    errors.add("License key is invalid.");
                }
                
            }
            catch (Exception e)
            {
                // Digest or hex-conversion exceptions become an error entry holding the exception
                // message.
                errors.add(e.getMessage());
            }
        }
        
        String validationResult = listToString(errors, null, 5);
        
        return validationResult;
    }
    
    /**
     * Internal function to check if model version is compatible with Pelvemex VMstore OS version
     * 
     * @param modelInput
     * @return
     */
    private Boolean isValidEvalVersion(String modelInput)
    {
        // The appliance version is the receiver, so the appliance rules in isValidVersion decide
        // the match.
        VersionInfo licenseVersion = getVersionInfoFromModel(modelInput);
        VersionInfo appVersion = getVersionInfoFromAppliance();
        if (!appVersion.isValidVersion(licenseVersion))
        {
            return false;
        }
        return true;
    }
    
    /**
     * Internal structure to compare a model license evaluation version to Pelvemex VMstore OS
     * 
     * @param model
     * @return VersionInfo structure
     */
    private VersionInfo getVersionInfoFromModel(String model)
    {
        VersionInfo versionInfo = new VersionInfo(false);
        model = StringUtils.trim(model);
        // A model shorter than four characters returns the unparsed -1.-1 result.
        if (model.length() < 4)
        {
            return versionInfo;
        }
        
        // The version follows the EVAL type name: the first character is the major and the rest is
        // the minor, both in hex. Example: a version part 'A3' gives major 10, minor 3.
        String versionInput = model.substring(LicenseModelType.EVAL.getTypeName().length());
        String majorVerInput = versionInput.substring(0, 1);
        String minorVerInput = versionInput.substring(1);
        
        try
        {
            versionInfo.setMajor(Integer.parseInt(majorVerInput, 16));
            versionInfo.setMinor(Integer.parseInt(minorVerInput, 16));
        }
        catch (NumberFormatException e)
        {
            // keep the values parsed so far
        }
        
        return versionInfo;
    }
    
    /**
     * Internal function to retrieve the running VMstore OS version and structure it.
     * 
     * @return VersionInfo structure
     */
    private VersionInfo getVersionInfoFromAppliance()
    {
        VersionInfo versionInfo = new VersionInfo(true);
        String osVersion = StringUtils.trim(applianceOSVersion);
        // Fewer than three characters cannot hold a major, a dot and a minor, so -1.-1 is
        // returned.
        if (osVersion.length() < 3)
        {
            return versionInfo;
        }
        
        // Drop any suffix after the first '-'
        if (osVersion.indexOf("-") != -1)
        {
            // Example: '4.2-build7' keeps '4.2', which is then split on dots into major 4 and
            // minor 2, while a third part such as '.1' is ignored.
            String[] fullVersionParts = osVersion.split("-");
            if (fullVersionParts.length > 0)
            {
                osVersion = fullVersionParts[0];
            }
        }
        
        // A version without a dot, such as '4', is left unparsed at -1.-1.
        if (osVersion.indexOf(".") != -1)
        {
            String[] versionParts = osVersion.split("\\.");
            osVersion = "";
            try
            {
                if (versionParts.length > 0)
                {
                    versionInfo.setMajor(Integer.parseInt(versionParts[0]));
                }
                if (versionParts.length > 1)
                {
                    versionInfo.setMinor(Integer.parseInt(versionParts[1]));
                }
            }
            catch (Exception e)
            {
                // A non-numeric part leaves any field parsed before it set and the rest at -1. The
                // message falls back to stdout if Log fails.
                try
                {
                    Log.log(Log.Message.APPLIANCE_VERSION_PARSE_EXCEPTION, new Object[] {applianceOSVersion});
                }
                catch (Throwable t)
                {
                    String parseEx = String.format(PARSE_ERROR_MESSAGE_TEMPLATE, applianceOSVersion);
                    System.out.println(parseEx);
                }
            }
        }
        
        return versionInfo;
    }
    
    /**
     * Holds a major and minor pair, where -1 marks a field that was not parsed. The flag selects
     * which comparison rule isValidVersion applies.
     */
    private static class VersionInfo
    {
        protected int major = -1;
        protected int minor = -1;
        protected boolean isApplianceVersion;
        
        public VersionInfo(boolean isApplianceVersion)
        {
            this.isApplianceVersion = isApplianceVersion;
        }
        
        public int getMajor()
        {
            return major;
        }
        
        public void setMajor(int major)
        {
            this.major = major;
        }
        
        public int getMinor()
        {
            return minor;
        }
        
        public void setMinor(int minor)
        {
            this.minor = minor;
        }
        
        /**
         * Returns false when the receiver is newer than other.
         */
        public boolean isValidVersion(VersionInfo other)
        {
            if (this == other)
            {
                return true;
            }
            if (other == null)
            {
                return false;
            }
            if (getClass() != other.getClass())
            {
                return false;
            }
            // Appliance receiver: a newer appliance major, or the same major with a newer minor,
            // rejects. Examples: appliance 4.2 with license 4.1 is false, with license 4.3 or 5.0
            // it is true.
            if (this.isApplianceVersion)
            {
                
                if (this.major > other.major)
                {
                    return false;
                }
                
                if (this.minor > other.minor)
                {
                    if (this.major == other.major)
                    {
                        return false;
                    }
                }
            }
            else
            {
                // Non-appliance receiver: rejects when the other major is higher than this one.
                if (other.major > this.major)
                {
                    return false;
                }
                
                if (other.minor > this.minor)
                {
                    if (other.major == this.minor)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        
        @Override
        public String toString()
        {
            // Unparsed versions print as '-1.-1', which can appear in the eval mismatch warning.
            return this.getMajor() + "." + this.getMinor();
        }
    }
    
    public String getModelString()
    {
        return modelString;
    }
    
    public String getFeatureString()
    {
        return featureString;
    }
    
    /**
     * Reflects the last model parse, or true if no validation has run yet.
     */
    public boolean getIsEval()
    {
        return isEval;
    }
    
    /**
     * Empty after a clean input validation. Otherwise it holds the latest warning or error text
     * from that call.
     */
    public String getLogWarning()
    {
        return logWarning;
    }
    
    /**
     * Joins up to maxItems entries with ', ' and returns defaultMessage for a null or empty list.
     * Example: seven errors with maxItems 5 yield only the first five, and entries past the limit
     * are dropped without notice.
     */
    public static String listToString(List<String> list, String defaultMessage, int maxItems)
    {
        String result = defaultMessage;
        if (list == null)
        {
            return defaultMessage;
        }
        
        if (!list.isEmpty())
        {
            StringBuilder buf = new StringBuilder();
            int count = 0;
            for (String error : list)
            {
                if (count > 0)
                {
                    buf.append(", ");
                }
                buf.append(error);
                if (++count >= maxItems)
                {
                    break;
                }
            }
            result = buf.toString();
            return result;
        }
        return result;
    }
}
