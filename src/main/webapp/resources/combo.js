// The portlet's URL launcher and edit-mode tabs.

var currentTab = null;

// adds the URL typed in the launcher to its list
function addOption() {
  var form = document.getform;
  var value = form.theurl.value;
  for (var i = 0; i < form.myCombo.options.length; i++)
    if (form.myCombo.options[i].text == value) return;
  form.myCombo.options[form.myCombo.options.length] = new Option(value, value);
}

// shows the body of the clicked tab and hides the others
function showTab(el) {
  if (currentTab) {
    currentTab.className = "tabUnselected";
    document.getElementById(currentTab.id + "Body").style.display = "none";
  }
  el.className = "tabSelected";
  document.getElementById(el.id + "Body").style.display = "";
  currentTab = el;
}

// submits the edit form, remembering the tab to show again
function submitForm(form) {
  if (currentTab) form.tab.value = currentTab.id;
  form.submit();
}
