/*
 * Builds a language picker on a ChoiceForm, with one button per locale option, focus on the
 * current locale, and save and cancel commands. The form sends commands to handleCommand, which
 * applies the focused option through LocaleStrings, rebuilds the forms and then asks the
 * controller to navigate back to the stored target. Construct it, then call show.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Provides configuration of application-level settings.
 */
public final class SettingsForm implements CommandHandler
{
	private MailController listener;  // kept for navigating back
	private ChoiceForm form;
	
	private static Command saveCommand;
	private static Command cancelCommand;
	/**
	 * This field is static, so every instance shares it. Each constructor overwrites it, and
	 * handleCommand navigates back to whichever target was set last.
	 */
	private static Object context;
	private String savedChoice;
	private String defaultChoice;
	private String choice;
	
	private String[] options;
	
		
	public SettingsForm(MailController c, Object backTarget, boolean plainLayout)
	{
		context = backTarget;
		listener = c;
		form = new ChoiceForm(this);
		// The blank label row appears only when plainLayout is false.
		if (!plainLayout)
		{
			// Add a blank label
			form.reset();
			
			FormItem l = FormItem.createImage(form, 1115136,
			        "", false);
			form.append(l);
		}
		
		form.setClosable(false);
		
		// Prepare configuration items
		options = new String[]
		{
		        LocaleStrings.getString(13),
		        LocaleStrings.getString(14)
		};
		
		// This call must follow the filling of options, because initSelection indexes options by
		// locale number.
		initSelection();
		
		// Create language choice items
		FormItem title = FormItem.createLabel(form, LocaleStrings.getString(12), 1);
		form.append(title);
		
		for (int i = 0; i < options.length; i++)
		{
			FormItem fi = FormItem.createButton(form,
			        new String[]
			        {
				        options[i]
			        }, new int[]
			        {
			                -1
			        }, new int[]
			        {
				        0
			        }, false, false, (short) 4);
			
			form.append(fi);
			// Focus follows the current locale (defaultChoice), not a saved locale kept in choice.
			if (options[i].equals(defaultChoice))
			{
				// Select the current locale
				form.setFocus(fi);
			}
		}
			
		// Add buttons
		saveCommand = new Command(LocaleStrings.getString(195),
			           Command.OK, 1);
		cancelCommand = new Command(LocaleStrings.getString(182),
		                Command.BACK, 1);
		form.addCommand(saveCommand);
		form.setBackCommand(cancelCommand);
	}
	
		
	public final void show()
	{
		ScreenManager.show(form);
	}
	
	
	// Selects the current locale
	private void initSelection()
	{
		int locale = LocaleStrings.getLocale();
		// getLocale must return 0 or 1 here, since options has two entries and any other index
		// throws. Setting 0x10 holds a saved index, or -1 when none was saved.
		defaultChoice = options[locale];
		
		int savedLocale = -1;
		if ((savedLocale = AccountStore.getSetting((short) 0x10)) != -1)
		{
			// A locale was saved
			savedChoice = options[savedLocale];
		}
		else
		{
			savedChoice = "";
		}
		
		if (!savedChoice.equals(""))
		{
			choice = savedChoice;
			return;
		}
		
		choice = defaultChoice;
	}
	
	
	public final void handleCommand(Command c, Widget wid, ChoiceForm form)
	{
		// This runs for every command, including ones ignored below, so setting 0x07 is zeroed and
		// saved before the command is checked.
		AccountStore.setSetting((short) 0x07, 0);
		AccountStore.save();
		
		if (c == saveCommand)
		{
			FormItem selected = (FormItem) this.form.focused;
			choice = selected.getText();  // text value of the selection
			
			// If the focused text matches no option, index 0 is applied. For example, text equal
			// to options[1] gives selIndex 1.
			int selIndex = 0;
			for (int i = 0; i < options.length; i++)
			{
				if (options[i].equals(choice))
				{
					selIndex = i;
					break;
				}
			}
			
			// Update the locale
			LocaleStrings.setLocale(selIndex);
			
			// The rebuild runs after setLocale, so it sees the new locale.
			ChoiceForm.rebuildAll();
		}
		else if (c == cancelCommand)
		{
			if (AccountStore.getSetting((short) 0x10) == -1)
			{
				// No saved locale; reapply the current one
				LocaleStrings.setLocale(LocaleStrings.getLocale());
			}
		}
		else
		{
			// Unrecognised commands return here without navigating back.
			return;
		}
		
		listener.navigateBack(context);
	}
	
	
	public final Command[] getCommands(Widget item)
	{
		return new Command[0];
	}
	
	
	public final void onItemChanged(Widget wid)
	{
	}
	
	
	public final boolean canClose()
	{
		return false;
	}
}
