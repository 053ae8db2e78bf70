package selveria.cfmu.chmi.workspace;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Service providing the functionality to convert workspaces from CHMI version to another.
 */
public interface WorkspaceConversionService {

    /**
     * Performs conversion of workspaces loaded (as XML) from given input stream.
     *
     * @param aInputStream          stream with workspace XML
     * @param aHmi3Version          indicates whether the workspace is in the legacy format
     * @param aFileId               file identifier
     * @param aForecastFileIds      file ids to be added to the given set
     *                              if the change is made to change the value
     *                              of DbqFlightGeneral.__includeForecastFlights
     *                              to 'Y'
     * @return converted workspace as XML
     *
     * @throws IOException when reading of aInputStream fails
     */
    String convertWorkspaces(InputStream aInputStream,
                             boolean aHmi3Version,
                             String aFileId,
                             Set<String> aForecastFileIds)
            throws IOException;
}
