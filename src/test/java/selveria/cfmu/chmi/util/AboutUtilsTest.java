package selveria.cfmu.chmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * AboutUtils reads the about text and the links shipped in /selveria/cfmu/chmi/text/.
 */
public class AboutUtilsTest {

  @Test
  public void aboutTextAndLinksComeFromTheShippedTexts() {
    assertTrue(AboutUtils.getAboutText().startsWith("CHMI - Common Human Machine Interface\n"));
    assertEquals("chmi/help/index.html", AboutUtils.getHelpLinkText());
    assertEquals("chmi/doc/index.html", AboutUtils.getDocumentationLinkText());
    assertEquals("chmi/templates/index.html", AboutUtils.getTemplateLinkText());
    assertEquals("http://localhost/ifpuv/errors/", AboutUtils.getIfpuvErrorMsgRootUrlText());
  }
}
