/*
 * Loads level packs for the full edition. When the app's files directory holds fewer files than
 * the shipped assets, the shipped level files are copied there first. The files are then sorted,
 * each is parsed into a LevelPack, and each result is sent to the level store as a Message. One
 * XML DocumentBuilder and one SharedPreferences editor are shared by every parse call, and the
 * editor is committed once after the loop.
 */
package se.cyreno.labyrinth.full;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import labyrinth.ResourceIdSet;
import labyrinth.screen.level.LevelPack;
import labyrinth.screen.level.LevelPackFileComparator;
import labyrinth.screen.level.LevelPackManager;

public final class LevelPackLoader extends LevelPackManager
{
	@Override
	public final void loadLevelPacks()
	{
		SharedPreferences levelprefs = context.getSharedPreferences("LabyrinthLevelpacks", Context.MODE_PRIVATE);
		// Stays null if the factory or builder setup fails, and parseLevelPack then receives null.
		DocumentBuilder parser = null;
		// Parser for the level files
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			parser = dbf.newDocumentBuilder();
		} catch(ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch(FactoryConfigurationError e)
		{
			e.printStackTrace();
		}
		// Levels shipped in the assets

		String[] assetfiles = null;
		try
		{
			assetfiles = context.getAssets().list("levels");
		} catch(IOException e)
		{}

		File basedir = context.getFilesDir();
		// listFiles returns null if the directory can't be read. With 3 asset files and 2 stored
		// files, the shipped levels are installed again and the directory is listed a second time.
		File[] levelfiles = basedir.listFiles();

		// If no levels were found, or the assets hold more, install the shipped levels
		if( levelfiles == null || levelfiles.length == 0 || assetfiles.length > levelfiles.length )
		{
			// Install the shipped levelpacks
			installShippedLevels();

			// Once that is done, lookup again...
			levelfiles = basedir.listFiles();
		}

		LinkedList<File> packFiles = new LinkedList<File>();
		for(int i = 0; i < levelfiles.length; i++)
			packFiles.add(levelfiles[i]);

		// Sort the levelpack files

		Collections.sort(packFiles, new LevelPackFileComparator());
		// Parse and create LevelPacks

		SharedPreferences.Editor prefseditor = levelprefs.edit();
		// Packs that parse to null are skipped, and each other pack is posted in sorted order.
		for(int i = 0; i < packFiles.size(); i++)
		{
			LevelPack pack = parseLevelPack(packFiles.get(i), levelprefs, prefseditor, parser);
			if( pack != null )
			{
				Message msg = Message.obtain();
				msg.obj = pack;
				context.getLevelStore().sendMessage(msg);
			}
		}
		// A single commit writes every preference change made while parsing.
		prefseditor.commit();
	}

	@Override
	public final boolean isLite()
	{
		// Marks this loader as the full edition rather than the lite one.
		return false;
	}

	@Override
	public final ResourceIdSet createResourceIds()
	{
		return new ResourceIds();
	}
}
