package com.melrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Job 18: the JSON files in the app's files folder, read again by a fresh process. */
public class DataTest extends AppTestBase {

  private static void writeTemplates(String json) throws Exception {
    Files.write(new File(filesDir(), "templates.json").toPath(),
        json.getBytes(StandardCharsets.UTF_8));
  }

  private static String readTemplates() throws Exception {
    return new String(Files.readAllBytes(
        new File(filesDir(), "templates.json").toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void firstStartWritesTheFactoryTemplates() throws Exception {
    launch();
    assertTrue(readTemplates().contains("\"version\": 4"));
    assertTrue(readTemplates().contains("\"name\": \"机场车站出发\""));
    assertEquals(0, templates().backups().size());
  }

  @Test
  public void tripsAndTemplatesOutliveARestart() throws Exception {
    templates().addStage("会议");
    templates().stage("会议").items.add(new Templates.Item("投影转接头", true));
    templates().save();
    Trip trip = trips().addTrip("长沙", "长沙");
    trip.items.get(2).checked = true;
    trips().save();

    resetSingletons();
    assertEquals("投影转接头", templates().stage("会议").items.get(0).title);
    Trip back = trips().find(trip.id);
    assertEquals("长沙", back.destination);
    assertEquals(14, back.items.size());
    assertTrue(back.items.get(2).checked);
  }

  @Test
  public void aSaveCutOffAfterDeletingTheOldFileLoadsItsTempFile() throws Exception {
    templates().addStage("会议");
    templates().save();
    Trip trip = trips().addTrip("长沙", "长沙");
    for (String name : new String[] {"melrinex.json", "templates.json"}) {
      File file = new File(filesDir(), name);
      assertTrue(file.renameTo(new File(filesDir(), name + ".tmp")));
    }

    resetSingletons();
    assertEquals("长沙", trips().find(trip.id).destination);
    assertTrue(templates().hasStage("会议"));
  }

  @Test
  public void oldTemplateFilesAreMigratedAfterABackup() throws Exception {
    writeTemplates("{\"version\": 3, \"stages\": [{\"name\": \"出发准备\", \"items\": [{\"title\":"
        + " \"护照\", \"required\": true}]}, {\"name\": \"登机\", \"items\": [{\"title\": \"水\"}]}]}");
    assertEquals("[出差准备, 机场车站出发]", templates().stageNames().toString());
    assertTrue(templates().stage("出差准备").items.get(0).required);
    assertTrue(readTemplates().contains("\"version\": 4"));
    assertTrue(templates().backups().get(0).getName().startsWith("templates-v3-"));

    resetSingletons();
    writeTemplates("{\"templates\": [{\"categories\": [{\"items\": [{\"title\": \"雨伞\"}]},"
        + " {\"items\": [{\"title\": \"雨衣\"}]}]}]}");
    assertEquals("[出差准备]", templates().stageNames().toString());
    assertEquals(2, templates().stage("出差准备").items.size());
    assertEquals(2, templates().backups().size());
  }

  @Test
  public void anUntouchedSampleTripIsDroppedOnLoad() throws Exception {
    Trip sample = trips().addTrip("第一次出差", "");
    Trip used = trips().addTrip("第一次出差", "");
    used.items.get(0).checked = true;
    trips().save();

    resetSingletons();
    assertEquals(1, trips().trips().size());
    assertEquals(used.id, trips().trips().get(0).id);
    assertTrue(trips().exportDeletedTripIds().contains(sample.id));
  }
}
